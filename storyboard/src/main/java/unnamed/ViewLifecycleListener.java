/*
 * Both methods are empty defaults, so unhandled events do nothing; each one receives the activity
 * whose window changed.
 */
package unnamed;

import android.app.Activity;

/**
 * Told when an activity's window is shown (resumed) and hidden (paused), as the agent's dispatcher
 * and listener registry hand it on; a listener overrides what it needs.
 */
public interface ViewLifecycleListener {
    default void onWindowShown(Activity activity) {
    }

    default void onWindowHidden(Activity activity) {
    }
}
