/*
 * Forwards each routed user action, unchanged and with its event type, straight to the
 * ViewEventHandler given at construction; it keeps no state of its own.
 */
package unnamed;

/**
 * Hands the user actions of the app's screens (fragments) to the session's event processor.
 */
public class SessionRouter {
    public final ViewEventHandler processor;

    public SessionRouter(ViewEventHandler processor) {
        this.processor = processor;
    }

    public void route(InputEventType.EventType type, UserActionEvent event) {
        processor.onUserAction(type, event);
    }
}
