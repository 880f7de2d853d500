/*
 * Holds static helpers only; the private constructor prevents instances.
 */
package unnamed;

import android.app.Activity;

/**
 * Lifecycle fragments of plain activities.
 */
public final class ActivityUtils {

    /** The activity's platform lifecycle fragment. */
    public static LifecycleHost forActivity(Activity activity) {
        // Passes a fixed tag, so every call for the same activity names the same fragment.
        return LifecycleHostFragment.attach(activity, "LifecycleFragmentImpl");
    }

    private ActivityUtils() {
    }
}
