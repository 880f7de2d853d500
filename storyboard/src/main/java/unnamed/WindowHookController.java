/*
 * Ties the app's activities to the agent once onEvent reports initialisation: it registers
 * application lifecycle callbacks that forward to the dispatcher, and hook attaches the touch
 * tracker and the fragment follower to each activity at most once, whether the activity arrives as
 * the current one, through onActivityLoaded, or through track for its decor view. onConfig sets
 * enabled from monitorSession, and hook reads it under the object's lock. Hooked activities are
 * held weakly.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows the app's activities while the agent runs: their lifecycle goes to the agent's
 * dispatcher, and each activity shown gets its touches followed (TouchEventTracker, handing the
 * touch events to the session's event processor) and its fragments (ViewTypes). An activity's
 * root view handed to SessionAgent.trackView is followed the same way. Nothing new is followed
 * while the configuration does not monitor the session.
 */
public class WindowHookController implements ViewTracker, ViewTrackerBase, ActivityLifecycleListener {
    public final ActivityContext activityContext;
    public final ViewTypes viewTypes;
    public final RootViewFinder rootViewFinder;
    public final ViewEventHandler handler;
    public final EventDispatcher dispatcher;
    public final Environment environment;
    public final EventRouter store;
    public final TaskScheduler scheduler;
    public final ViewElementFactory elementFactory;
    public final ListenerRegistry registry;
    public final PluginViewRenderer pluginViewRenderer;
    /**
     * Separate from the set in ViewTypes: an activity may be hooked here while its fragments are
     * still refused there by the gate.
     */
    public final Set<Activity> hooked = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Written by onConfig without the lock; volatile makes the new value seen by the next hook.
     * Clearing it stops new hooks only, and activities already attached stay attached.
     */
    public volatile boolean enabled = true;
    public Application application;
    public TouchEventTracker touchTracker;

    public final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            dispatcher.activityCreated(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            dispatcher.activityLoaded(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            dispatcher.activityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            dispatcher.activityStopped(activity);
        }

        // Start, state saving and destruction are not forwarded.
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public WindowHookController(ActivityContext activityContext, ViewTypes viewTypes, RootViewFinder rootViewFinder,
                                ViewEventHandler handler, EventDispatcher dispatcher, Environment environment,
                                EventRouter store, TaskScheduler scheduler, ViewElementFactory elementFactory,
                                ListenerRegistry registry, PluginViewRenderer pluginViewRenderer) {
        this.activityContext = activityContext;
        this.viewTypes = viewTypes;
        this.rootViewFinder = rootViewFinder;
        this.handler = handler;
        this.dispatcher = dispatcher;
        this.environment = environment;
        this.store = store;
        this.scheduler = scheduler;
        this.elementFactory = elementFactory;
        this.registry = registry;
        this.pluginViewRenderer = pluginViewRenderer;
    }

    /** The agent is initialized: activities are followed from now on, the one shown at once. */
    @Override
    public synchronized void onEvent(ServiceLocator services) {
        // touchTracker doubles as the initialised mark, so a repeated onEvent neither builds a
        // second tracker nor registers the callbacks twice.
        if (touchTracker == null) {
            touchTracker = new TouchEventTracker(services, handler);
            application = (Application) services.getService(6);
            application.registerActivityLifecycleCallbacks(callbacks);
        }
        Activity current = activityContext.getCurrentActivity();
        // The activity already resumed when the callbacks are registered gets no resume callback,
        // so it is hooked and reported as shown here.
        if (current != null) {
            hook(current);
            registry.windowShown(current);
        }
    }

    @Override
    public synchronized void onStop() {
        // Null when onEvent never ran, so stopping an uninitialised controller does nothing.
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
    }

    @Override
    public void onQueueDepleted() {
    }

    /** Follows the activity's touches and fragments, once per activity. */
    public synchronized void hook(Activity activity) {
        // touchTracker is null before onEvent, and the add comes last, so activities met earlier
        // are not recorded and can still be hooked later.
        if (enabled && touchTracker != null && hooked.add(activity)) {
            touchTracker.attach(activity);
            viewTypes.follow(activity);
        }
    }

    @Override
    public void onActivityLoaded(Object source, Activity activity, String activityName) {
        hook(activity);
    }

    @Override
    public void onActivityCreated(Object source, Activity activity, String activityName) {
    }

    @Override
    public void onActivityPaused(Object source, Activity activity, String activityName) {
    }

    @Override
    public void onActivityStopped(Object source, Activity activity, String activityName) {
    }

    /** An activity's root (decor) view. */
    @Override
    public boolean accepts(View view) {
        // A decor view is its own root and its context must lead to an Activity; a view inside a
        // hierarchy fails because its root is another view.
        return view != null && view.getRootView() == view && activityOf(view.getContext()) != null;
    }

    @Override
    public boolean track(View view) {
        Activity activity = activityOf(view.getContext());
        // Before onEvent nothing can be attached, so the view is refused and the caller sees
        // false.
        if (activity == null || touchTracker == null) {
            return false;
        }
        hook(activity);
        return true;
    }

    public static Activity activityOf(Context context) {
        return MapFormatter.findActivity(context, Integer.MAX_VALUE);
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        // An absent key leaves monitoring on; a non-Boolean value throws ClassCastException.
        enabled = (Boolean) config.get("monitorSession", Boolean.TRUE);
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
