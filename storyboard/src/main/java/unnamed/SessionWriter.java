/*
 * Passes each event type and its data straight to the EventRouter given at construction; it adds
 * nothing and keeps no state.
 */
package unnamed;

/**
 * Writes events into the session's event store.
 */
public class SessionWriter {
    public final EventRouter store;

    public SessionWriter(EventRouter store) {
        this.store = store;
    }

    public void write(EventRouter.EventType type, EventData data) {
        store.onEvent(type, data);
    }
}
