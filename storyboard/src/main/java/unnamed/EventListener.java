package unnamed;

/**
 * Listener with start and stop callbacks and an event callback that receives the ServiceLocator.
 */
public interface EventListener {
    /** After a stop, the agent's upload queue is depleted: what the listener still holds may go. */
    void onStart();
    void onStop();
    void onEvent(ServiceLocator serviceLocator);
}
