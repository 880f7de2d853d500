/*
 * A static helper that reads display metrics from a context's resources and returns null for a
 * null context. The private constructor prevents instances.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display's metrics.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** The metrics of the context's display, or null without a context. */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context == null ? null : context.getResources().getDisplayMetrics();
    }
}
