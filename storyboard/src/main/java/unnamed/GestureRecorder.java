/*
 * Turns going to the background into a Background event on store, but only between onEvent, which
 * sets running, and onStop, which clears it; foreground and queue-depleted notices do nothing.
 */
package unnamed;

/**
 * Records the app going to the background as a Background event of the running session.
 */
public class GestureRecorder implements ActivityEventCallback, EventListener {
    public final EventRouter store;
    public volatile boolean running;

    public GestureRecorder(EventRouter store) {
        this.store = store;
    }

    @Override
    public void onBackground() {
        if (running) {
            store.onEvent(EventRouter.EventType.Background, new EventData(GestureType.Background.name()));
        }
    }

    @Override
    public void onForeground() {
    }

    @Override
    public void onEvent(ServiceLocator serviceLocator) {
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
