package unnamed;

/**
 * Listener with start and stop callbacks and an event callback that receives the ServiceLocator.
 */
public interface EventListener {
    void onStart();
    void onStop();
    void onEvent(ServiceLocator serviceLocator);
}
