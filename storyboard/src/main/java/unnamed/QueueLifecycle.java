/*
 * A single callback through which processors hand named data to the queue.
 */
package unnamed;

/**
 * The event queue as processors see it (service 31): they report named data, which the queue
 * attaches to the next event it takes.
 */
public interface QueueLifecycle {
    void report(String name, Object data);
}
