/*
 * Sits between ScreenRecorder and the event router. Attached to a recorder, it receives each
 * finished Visit and, between the agent's start and stop, emits one PageUnload event named after
 * the screen.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the visits of user-named screens that the ScreenRecorder keeps into PageUnload events of
 * the session (the screen's name and its timing), while the agent runs.
 */
public class SessionEventQueue implements EventListener, ViewLifecycleListener {
    public final EventRouter store;
    public volatile boolean running;

    public SessionEventQueue(EventRouter store) {
        this.store = store;
    }

    /** A screen's visit ended. */
    public void onVisit(ScreenRecorder.Visit visit) {
        // Visits that end while stopped are dropped, not kept for later.
        if (!running) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        // The first span is zero-length at the visit's start and the second covers the whole
        // visit: start 1000 and end 4000 give spans 1000–1000 and 1000–4000.
        data.put("PageUnloadMetrics", new TimingEntry(new TimingEntry.Span(visit.start, visit.start),
                new TimingEntry.Span(visit.start, visit.end)));
        store.onEvent(EventRouter.EventType.PageUnload, new EventData(visit.screenName, data));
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
