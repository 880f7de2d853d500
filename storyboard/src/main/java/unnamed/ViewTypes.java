/*
 * Hooks a fragment lifecycle listener into each activity handed to follow, at most once, and turns
 * every visible resumed fragment into a count under "fragments" plus a Fragment event routed to
 * the session on the executor. The followed set holds activities weakly, so following never keeps
 * a finished activity alive.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Follows the fragments of the app's activities (when fragment support is on and the gate is
 * open): each fragment that resumes is a Fragment event of the session, counted by name.
 * AndroidX fragments are followed through the same framework callbacks where the activity has
 * them; isAndroidXSupported is kept for the hosts that need it.
 */
public class ViewTypes {
    public final SessionRouter router;
    public final Executor executor;
    public final SessionGate gate;
    public final CounterStore counters;
    public final boolean fragmentsSupported;
    public final boolean androidXSupported;
    public final Set<Activity> followed = Collections.newSetFromMap(new WeakHashMap<>());

    public ViewTypes(SessionRouter router, Executor executor, SessionGate gate, CounterStore counters,
                     Boolean fragmentsSupported, Boolean androidXSupported) {
        this.router = router;
        this.executor = executor;
        this.gate = gate;
        this.counters = counters;
        // Unboxing: a null Boolean argument throws NullPointerException here.
        this.fragmentsSupported = fragmentsSupported;
        this.androidXSupported = androidXSupported;
    }

    /** Starts following the activity's fragments, once per activity. */
    public synchronized void follow(Activity activity) {
        // The checks short-circuit in this order, so an activity met while fragments are off or
        // the gate is closed is not added to followed and can still be followed on a later call.
        if (!fragmentsSupported || !gate.isOpen() || !followed.add(activity)) {
            return;
        }
        // The true flag also reports fragments nested inside other fragments.
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
                if (!fragment.isVisible()) {
                    // A fragment that shows nothing is not among the screen's fragments, which the processors read.
                    return;
                }
                String name = fragment.getClass().getSimpleName();
                // The count is taken on the calling thread; only routing goes to the executor.
                counters.increment("fragments", name);
                UserActionEvent event = new UserActionEvent(name, GestureType.View, fragment.getView());
                executor.execute(() -> router.route(InputEventType.EventType.Fragment, event));
            }
        }, true);
    }
}
