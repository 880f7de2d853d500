/*
 * Each action arrives with its event type, so one method serves every kind of input.
 */
package unnamed;

/**
 * Takes the user actions that the input layer saw on the app's windows (TouchEventTracker's touch
 * events), to run them through the processor chain.
 */
public interface ViewEventHandler {
    void onUserAction(InputEventType.EventType type, UserActionEvent event);
}
