/*
 * Reads go by session and return all of its events, a limited prefix or chosen counter ids;
 * deletes take a whole session or given events, and clearAll empties the store.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

/**
 * The event database: AnalyticsEvents stored by session and hit counter.
 */
public interface KeyValueStore {
    /** The ids of the sessions that have stored events, in order. */
    Iterable getAllSessions();

    Collection getBySession(String session);

    /** Up to limit events of the session in counter order, or null when there are none. */
    Collection getBySessionWithLimit(String session, int limit);

    /** The session's events with the given counters, or null when there are none. */
    Iterable getEventsByIds(String session, List ids);

    boolean deleteSession(String session);

    boolean deleteEvents(Iterable events);

    boolean isEmpty();

    boolean clearAll();

    /** Stores the events and returns how many were stored. */
    int insertEvents(Collection events);

    /** Stores the events, puts the counters of those stored into insertedIds and returns how many. */
    int insertEventsCollectingIds(Collection events, Collection insertedIds);
}
