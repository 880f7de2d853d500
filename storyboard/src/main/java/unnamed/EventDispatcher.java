/*
 * Fans activity lifecycle calls out to two listener lists. ConfigChangeListeners get every
 * callback with the dispatcher, the activity and its simple class name. ViewLifecycleListeners
 * hear that a window is shown on load and hidden on pause, always after the activity listeners.
 * Copy-on-write lists let listeners register during a dispatch without breaking the loop, and the
 * change takes effect from the next call. The enabled flag, set from each configuration's
 * monitorSession, gates all four callbacks.
 */
package unnamed;

import android.app.Activity;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the activities' lifecycle on to the agent's parts: activity listeners hear creation,
 * loading, pausing and stopping; window listeners hear a window shown (loaded) or hidden (paused),
 * those registered first before the others. Nothing is handed on while the configuration does not
 * monitor the session.
 */
public class EventDispatcher implements ActivityLifecycleListener {
    public final CopyOnWriteArrayList<ConfigChangeListener> activityListeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<ViewLifecycleListener> windowListeners = new CopyOnWriteArrayList<>();
    /**
     * Starts true, so lifecycle calls pass through before any configuration arrives.
     */
    public volatile boolean enabled = true;

    public void addListener(ConfigChangeListener listener) {
        // addIfAbsent makes registering the same listener twice harmless.
        activityListeners.addIfAbsent(listener);
    }

    public void register(ViewLifecycleListener listener) {
        windowListeners.addIfAbsent(listener);
    }

    /** The listener hears windows before every other (moved to the front if it was registered). */
    public void registerFirst(ViewLifecycleListener listener) {
        // Removing first keeps the listener from appearing twice after it moves to index 0.
        windowListeners.remove(listener);
        windowListeners.add(0, listener);
    }

    public void activityCreated(Activity activity) {
        if (enabled) {
            for (ConfigChangeListener listener : activityListeners) {
                listener.onActivityCreated(this, activity, activity.getClass().getSimpleName());
            }
        }
    }

    public void activityLoaded(Activity activity) {
        if (enabled) {
            for (ConfigChangeListener listener : activityListeners) {
                listener.onActivityLoaded(this, activity, activity.getClass().getSimpleName());
            }
            for (ViewLifecycleListener listener : windowListeners) {
                listener.onWindowShown(activity);
            }
        }
    }

    public void activityPaused(Activity activity) {
        if (enabled) {
            for (ConfigChangeListener listener : activityListeners) {
                listener.onActivityPaused(this, activity, activity.getClass().getSimpleName());
            }
            for (ViewLifecycleListener listener : windowListeners) {
                listener.onWindowHidden(activity);
            }
        }
    }

    public void activityStopped(Activity activity) {
        if (enabled) {
            for (ConfigChangeListener listener : activityListeners) {
                listener.onActivityStopped(this, activity, activity.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        // Boolean.TRUE is passed as the default, so dispatching stays on unless the configuration
        // turns it off. The cast requires the value to be a Boolean.
        enabled = (Boolean) config.get("monitorSession", Boolean.TRUE);
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
