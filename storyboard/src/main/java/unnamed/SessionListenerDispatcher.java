/*
 * Passes every SessionListener callback on to the registered listeners through each, which calls
 * them in turn and logs a RuntimeException instead of passing it on. The copy-on-write set lets
 * listeners register or unregister from any thread, even during a delivery, without disturbing
 * that delivery.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each session callback to every registered SessionListener (the React Native module is
 * one); a listener registered twice is called once. A listener that throws does not keep the
 * others from being called.
 */
public class SessionListenerDispatcher implements SessionListener {
    public static final Logger LOG = LoggerFactory.getLogger(SessionListenerDispatcher.class);

    public final CopyOnWriteArraySet<SessionListener> listeners = new CopyOnWriteArraySet<>();

    public void register(SessionListener listener) {
        // Null is ignored rather than stored, so each never meets a null listener.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void unregister(SessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates a snapshot of the set, so a listener that unregisters during its call does not stop
     * the others in that round from being called.
     */
    public final void each(java.util.function.Consumer<SessionListener> call) {
        for (SessionListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                LOG.logException('e', "Session listener %s failed", e, listener);
            }
        }
    }

    @Override
    public void onConfigurationUpdated(Map<String, Object> config) {
        each(l -> l.onConfigurationUpdated(config));
    }

    @Override
    public void onSessionExcluded(String exclusionDescriptor, Map<String, Object> metadata) {
        each(l -> l.onSessionExcluded(exclusionDescriptor, metadata));
    }

    @Override
    public void onSessionFailed(Throwable reason) {
        each(l -> l.onSessionFailed(reason));
    }

    @Override
    public void onSessionInitialized() {
        each(SessionListener::onSessionInitialized);
    }

    @Override
    public void onSessionStarted(Map<String, Object> config) {
        each(l -> l.onSessionStarted(config));
    }

    @Override
    public void onSessionStopped() {
        each(SessionListener::onSessionStopped);
    }

    @Override
    public void onSessionWarning(String warning) {
        each(l -> l.onSessionWarning(warning));
    }
}
