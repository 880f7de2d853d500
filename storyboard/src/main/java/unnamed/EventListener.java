package unnamed;

/**
 * Agent listener: stop and queue-depleted callbacks, and an event callback that receives the
 * ServiceLocator.
 */
public interface EventListener {
    /** After a stop, the agent's upload queue is depleted: what the listener still holds may go. */
    void onQueueDepleted();
    void onStop();
    void onEvent(ServiceLocator serviceLocator);
}
