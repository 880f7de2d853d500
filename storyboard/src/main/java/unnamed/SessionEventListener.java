/*
 * Routes each event to the single ResultCallback registered for its type, but only between the
 * agent's start and stop, which arrive through the EventListener methods. The map is concurrent
 * and running is volatile, so registration, routing and start or stop can come from different
 * threads.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session's event store (service 4): each event goes to the callback registered for its type
 * (the session's event processor registers one per type), while the agent runs.
 */
public class SessionEventListener implements EventRouter, EventListener {
    public static final Logger LOG = LoggerFactory.getLogger(SessionEventListener.class);

    public final Map<EventType, ResultCallback> callbacks = new ConcurrentHashMap<>();
    public volatile boolean running;

    @Override
    public void onEvent(EventType eventType, EventData eventData) {
        ResultCallback callback = callbacks.get(eventType);
        // Events that arrive before start, after stop or with no callback are dropped after a
        // debug log; they are not queued.
        if (!running || callback == null) {
            LOG.log('d', "Event %s dropped: %s", eventType, running ? "no handler" : "agent not running");
            return;
        }
        callback.onResult(eventData);
    }

    /** The callback replaces the one registered before for the type. */
    @Override
    public void addResultCallback(EventType eventType, ResultCallback resultCallback) {
        callbacks.put(eventType, resultCallback);
    }

    @Override
    public void onEvent(ServiceLocator serviceLocator) {
        // The locator is not used; this call only marks the agent as running.
        running = true;
    }

    @Override
    public void onStop() {
        running = false;
    }

    @Override
    public void onQueueDepleted() {
    }
}
