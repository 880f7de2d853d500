/*
 * attach keeps one fragment per activity and tag. It checks a static cache first, then the
 * FragmentManager, and adds a new fragment only when neither has a usable one.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A fragment without a view, added to an activity under a tag, that gives ActivityHelpers the activity's lifecycle.
 * Each activity has one per tag.
 */
public final class LifecycleHostFragment extends Fragment implements LifecycleHost {
    /**
     * Activities are weak keys, so a destroyed activity's entries can be dropped once it is
     * collected.
     */
    private static final Map<Activity, Map<String, LifecycleHostFragment>> ATTACHED = new WeakHashMap<>();

    /** The activity's fragment under the tag, added on first use. */
    public static synchronized LifecycleHost attach(Activity activity, String tag) {
        Map<String, LifecycleHostFragment> byTag = ATTACHED.computeIfAbsent(activity, a -> new WeakHashMap<String, LifecycleHostFragment>());
        LifecycleHostFragment fragment = byTag.get(tag);
        if (fragment == null) {
            FragmentManager manager = activity.getFragmentManager();
            fragment = (LifecycleHostFragment) manager.findFragmentByTag(tag);
            // A fragment that is being removed is not reused; a new one is added under the same
            // tag.
            if (fragment == null || fragment.isRemoving()) {
                fragment = new LifecycleHostFragment();
                // commitAllowingStateLoss does not throw after the activity has saved its state.
                // The add runs later, so a repeated call would miss it in findFragmentByTag, and
                // that is why the cache answers repeat calls.
                manager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            }
            byTag.put(tag, fragment);
        }
        return fragment;
    }
}
