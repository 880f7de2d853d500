/*
 * Lets the database crawl hand read events back to the event queue, ask about the queue's state,
 * and report a failed crawl.
 */
package unnamed;

/**
 * The event queue as the database crawl sees it: it takes back the events that the crawl reads.
 */
public interface BatchBuffer {
    boolean isBatchReporting();

    boolean isEmpty3();

    /** Queues the events; false when they could not all be queued. */
    boolean addAll(Iterable<AnalyticsEvent> events);

    /** Told that the crawl failed. */
    void clear();
}
