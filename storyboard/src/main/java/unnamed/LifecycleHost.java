package unnamed;

import android.app.Activity;

/**
 * The fragment that an ActivityHelper's lifecycle comes from.
 */
public interface LifecycleHost {
    /** The activity it is attached to, or null when it is not attached. */
    Activity getActivity();
}
