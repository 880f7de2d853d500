/*
 * Checks conversions between Android MeasureSpecs and Yoga measurement. It covers min and max
 * sizes for each spec mode, the Yoga mode chosen from a min and max pair, and scaling to pixels by
 * the window display density.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.util.DisplayMetrics;
import android.view.View.MeasureSpec;

import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.yoga.YogaMeasureMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutMetricsUtilsTest {

    @Test
    public void convertsMeasureSpecsAndSizes() {
        int exactly = MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY);
        int atMost = MeasureSpec.makeMeasureSpec(80, MeasureSpec.AT_MOST);
        int unspecified = MeasureSpec.makeMeasureSpec(50, MeasureSpec.UNSPECIFIED);

        // EXACTLY pins min and max to 120, AT_MOST gives 0 to 80, and UNSPECIFIED has no upper
        // bound, reported as positive infinity.
        assertEquals(120f, LayoutMetricsUtils.getMinSize(exactly), 0f);
        assertEquals(0f, LayoutMetricsUtils.getMinSize(atMost), 0f);
        assertEquals(120f, LayoutMetricsUtils.getMaxSize(exactly), 0f);
        assertEquals(80f, LayoutMetricsUtils.getMaxSize(atMost), 0f);
        assertEquals(Float.POSITIVE_INFINITY, LayoutMetricsUtils.getMaxSize(unspecified), 0f);

        // Equal min and max give EXACTLY, a finite max gives AT_MOST, and an infinite max gives
        // UNDEFINED.
        assertEquals(YogaMeasureMode.EXACTLY, LayoutMetricsUtils.getYogaMeasureMode(120f, 120f));
        assertEquals(YogaMeasureMode.AT_MOST, LayoutMetricsUtils.getYogaMeasureMode(0f, 80f));
        assertEquals(YogaMeasureMode.UNDEFINED, LayoutMetricsUtils.getYogaMeasureMode(0f, Float.POSITIVE_INFINITY));

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        // Density 2 is set in the shared holder, so the sizes below double (120 to 240, 80 to 160)
        // while infinity stays infinite.
        DisplayMetricsHolder.setWindowDisplayMetrics(metrics);
        assertEquals(240f, LayoutMetricsUtils.getYogaSize(120f, 120f), 0f);
        assertEquals(160f, LayoutMetricsUtils.getYogaSize(0f, 80f), 0f);
        assertEquals(Float.POSITIVE_INFINITY, LayoutMetricsUtils.getYogaSize(0f, Float.POSITIVE_INFINITY), 0f);
    }
}
