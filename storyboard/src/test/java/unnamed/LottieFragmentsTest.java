/*
 * Checks a feature-flag set keyed by LottieFeatureFlag, a trace-section tracker that enforces
 * nesting, and shared UI defaults. Robolectric supplies the Bitmap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.airbnb.lottie.LottieFeatureFlag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LottieFragmentsTest {

    /** A flag is on once enabled; the result says whether the set changed. */
    @Test
    public void featureFlagsTurnOnAndOff() {
        FeatureRegistry registry = new FeatureRegistry();
        // The first enable changes the set and returns true; enabling again returns false.
        assertTrue(registry.setFeatureEnabled(LottieFeatureFlag.MergePathsApi19, true));
        assertFalse(registry.setFeatureEnabled(LottieFeatureFlag.MergePathsApi19, true));
        assertTrue(registry.isFeatureEnabled(LottieFeatureFlag.MergePathsApi19));
        assertTrue(registry.setFeatureEnabled(LottieFeatureFlag.MergePathsApi19, false));
        assertFalse(registry.isFeatureEnabled(LottieFeatureFlag.MergePathsApi19));
    }

    /** Sections end in reverse order; past five deep they are only counted; a wrong or extra end throws. */
    @Test
    public void traceSectionsNestAndBalance() {
        TraceTracker trace = new TraceTracker();
        // Six sections, s0 to s5, are opened; only five are tracked by name, so the sixth is only
        // counted.
        for (int i = 0; i < 6; i++) {
            trace.beginSection("s" + i);
        }
        // Ending past depth five returns 0 without checking the name.
        assertEquals(0f, trace.endSection("anything"), 0f);
        // The next end must name s4, the newest tracked section, and returns a non-negative time.
        assertTrue(trace.endSection("s4") >= 0f);
        try {
            // s3 is now the top section, so ending s0 throws.
            trace.endSection("s0");
            fail();
        } catch (IllegalStateException expected) {
        }
        TraceTracker empty = new TraceTracker();
        try {
            // Ending with nothing open throws as well.
            empty.endSection("s0");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void propertyDefaults() {
        // The default options compare equal to the pair 1f, 1f.
        assertTrue(UiDefaults.DEFAULT_OPTIONS.equals(1f, 1f));
        assertEquals(1, UiDefaults.PLACEHOLDER_BITMAP.getWidth());
        assertEquals(Bitmap.Config.ALPHA_8, UiDefaults.PLACEHOLDER_BITMAP.getConfig());
        assertEquals("dynamic_text", UiDefaults.DEFAULT_LABEL);
    }
}
