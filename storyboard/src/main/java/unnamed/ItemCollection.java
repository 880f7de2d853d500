package unnamed;

import java.util.List;

/**
 * Events are offered, and drained within the budget of an ItemCounter passed with each call.
 */
public interface ItemCollection extends Iterable<Event> {
    boolean offer(Event item);
    boolean offerAll(Iterable<? extends Event> items);
    boolean requeue(List<Event> items);
    void drainBatch(List<Event> list, ItemCounter limiter);
    void discard(ItemCounter limiter);
    List<Event> drain(ItemCounter limiter);
    int getSizeInBytes();
    int size();
    boolean isEmpty();
}
