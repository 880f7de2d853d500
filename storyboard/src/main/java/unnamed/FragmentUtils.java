/*
 * Attaches a lifecycle host fragment to an AndroidX activity under one fixed tag; the class holds
 * only static members and cannot be instantiated.
 */
package unnamed;

import androidx.fragment.app.FragmentActivity;

/**
 * Lifecycle fragments of AndroidX fragment activities. The AndroidX fragment library is not reachable here, so the
 * fragment is a platform one under the support tag.
 */
public final class FragmentUtils {

    /** The activity's support lifecycle fragment. */
    public static LifecycleHost forFragment(FragmentActivity activity) {
        return LifecycleHostFragment.attach(activity, "SupportLifecycleFragmentImpl");
    }

    private FragmentUtils() {
    }
}
