/*
 * Ignores null on register; windowShown calls every listener in order on the calling thread.
 */
package unnamed;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of the app's windows, in the order they were registered; each is registered once.
 * When the agent starts it tells them of the window already shown (the live changes come through
 * the EventDispatcher).
 */
public class ListenerRegistry {
    public final CopyOnWriteArrayList<ViewLifecycleListener> listeners = new CopyOnWriteArrayList<>();

    public void register(ViewLifecycleListener listener) {
        if (listener != null) {
            // addIfAbsent compares by equals, so a repeat registration does nothing and the
            // listener keeps its first position.
            listeners.addIfAbsent(listener);
        }
    }

    public void unregister(ViewLifecycleListener listener) {
        listeners.remove(listener);
    }

    public void windowShown(Activity activity) {
        // CopyOnWriteArrayList iterates a snapshot, so a listener can register or unregister
        // during the loop, and the change applies from the next call.
        for (ViewLifecycleListener listener : listeners) {
            listener.onWindowShown(activity);
        }
    }
}
