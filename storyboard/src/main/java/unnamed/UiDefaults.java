/*
 * Declares shared default values as interface fields, which Java makes public, static and final,
 * so each one is created once when the interface is initialized and is then shared by every user.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.airbnb.lottie.value.ScaleXY;

/**
 * Shared UI default values and instances, created once.
 */
public interface UiDefaults
{

    final Integer ONE = 1;
    final Integer TWO = 2;
    final Integer THREE = 3;
    final Integer FOUR = 4;
    final Integer FIVE = 5;
    /**
     * PointF has public x and y fields, so a change made by one user of a shared point is seen by
     * all the others.
     */
    PointF POINT_F = new PointF();
    PointF POINT_G = new PointF();
    Float FONT_SIZE_15 = 15f;
    Float FONT_SIZE_16 = 16f;
    Float FONT_SIZE_17 = 17f;
    final PointF POINT_K = new PointF();
    final PointF POINT_L = new PointF();
    final Float ZERO_FLOAT = .0f;
    final PointF POINT_N = new PointF();
    /**
     * A single shared ScaleXY; since it can be changed in place, users that need their own values
     * should not write into it.
     */
    final ScaleXY DEFAULT_OPTIONS = new ScaleXY();


    // floats

    final Float ONE_FLOAT = 1f;
    /**
     * Both aliases point to the same boxed object as ZERO_FLOAT, so comparing them with == holds.
     */
    final Float ZERO_FLOAT_ALT = ZERO_FLOAT;
    final Float ZERO_FLOAT_ALT_2 = ZERO_FLOAT_ALT;
    final Float TWO_FLOAT = 2f;
    final Float THREE_FLOAT = 3f;
    final Float FOUR_FLOAT = 4f;
    final Float FIVE_FLOAT = 5f;
    final Float SIX_FLOAT = 6f;
    final Float SEVEN_FLOAT = 7f;
    final Float EIGHT_FLOAT = 8f;
    final Float NINE_FLOAT = 9f;
    final Float TEN_FLOAT = 10f;
    final Float ELEVEN_FLOAT = 11f;
    final Float TWELVE_FLOAT = 12f;
    final Float TWELVE_POINT_ONE_FLOAT = 12.1f;
    final Float THIRTEEN_FLOAT = 13f;
    final Float FOURTEEN_FLOAT = 14f;
    /**
     * These aliases refer to the same Float objects as the font-size fields above.
     */
    public final static Float FONT_SIZE_15_ALIAS = FONT_SIZE_15;
    public final static Float FONT_SIZE_16_ALIAS = FONT_SIZE_16;
    public final static Float FONT_SIZE_17_ALIAS  = FONT_SIZE_17;
    final Float EIGHTEEN_FLOAT = 18f;
    final ColorFilter COLOR_FILTER = new ColorFilter();


    /**
     * Common empty collection of integers here.
     */
    final Integer[] EMPTY_INTEGERS = new Integer[]{};

    /**
     * Default typface.
     */
    Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

    /**
     * A 1 by 1 alpha-only bitmap, allocated once when the interface is first initialized.
     */
    Bitmap PLACEHOLDER_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    /**
     * One shared Path; any points added to it would be seen by every user.
     */
    Path EMPTY_PATH = new Path();

    /**
     * Default label text.
     */

    CharSequence DEFAULT_LABEL = defaultLabel();

    /**
     * A static interface method; DEFAULT_LABEL is filled from it once, when the interface is
     * initialized.
     */
    static CharSequence defaultLabel()
    {
        return "dynamic_text";
    }


}
