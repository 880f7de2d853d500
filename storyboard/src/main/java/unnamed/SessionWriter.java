package unnamed;

/**
 * Writes events into the session's event store.
 */
public class SessionWriter {
    public final EventListener2 store;

    public SessionWriter(EventListener2 store) {
        this.store = store;
    }

    public void write(EventListener2.EventType type, EventData data) {
        store.onEvent(type, data);
    }
}
