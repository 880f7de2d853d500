/*
 * Queue contract fed by EventProcessor: addEvent takes each processed action and
 * onApplicationTerminate takes a fatal crash. Dispatch code pulls batches and reports each result
 * back.
 */
package unnamed;

import android.util.Pair;

import java.util.List;

/**
 * The session's event queue (service 31): it takes user actions, builds events from them and
 * hands them out for upload in batches, and saves what is left when the app terminates.
 */
public interface EventQueue extends QueueLifecycle, ActivityLifecycleListener {
    void addEvent(UserActionEvent event);

    /** The next batch, or null when none can be given now. */
    List<Event> nextEventsBatch();

    /** The next batch written to the database, as its session id and hit counters. */
    Pair<String, List<Long>> nextEventsBulk();

    /** Reports how the dispatch of the last batch ended. */
    void updateResultForDispatch(boolean success, int numberOfEventsDispatched, int latency);

    /**
     * Takes the fatal crash event in place of addEvent; EventProcessor calls it on the crashing
     * thread.
     */
    void onApplicationTerminate(UserActionEvent crashEvent);

    /** Uploads every queued and stored event of the session now; false when that failed. */
    boolean flush(String sessionId, FlushCallback callback);
}
