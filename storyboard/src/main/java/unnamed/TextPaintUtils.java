/*
 * Forwards to Paint.hasGlyph to test whether the paint can draw the string.
 */
package unnamed;

import android.graphics.Paint;

/**
 * Utility methods for Paint.
 *
 */
public abstract class TextPaintUtils {

    public static boolean hasGlyph(Paint paint, String glyph) {
        return paint.hasGlyph(glyph);
    }
}
