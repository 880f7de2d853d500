/*
 * Buffers events in one blocking deque per event id, created on first use and kept in a concurrent
 * map, so events with the same id stay in arrival order. Draining moves queued events into a list,
 * then asks an ItemCounter how many of them fit. The rest are pushed back onto the head of their
 * own queues, so the next drain sees them first. drain and discard sweep every queue, while
 * drainBatch takes a single non-empty one.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * {@link ItemCollection} based on {@link java.util.concurrent.BlockingDeque} that partitions by
 * {@link Event#getId()}.
 */
public class MultiQueueBuffer implements ItemCollection {

    public static final Logger LOG = LoggerFactory.getLogger(MultiQueueBuffer.class);
    /**
     * Chains several iterators into one. next reads the head iterator directly, so it relies on
     * hasNext having first dropped exhausted iterators from the front.
     */
    public static class QueueIterator implements Iterator<Event> {
        public final Deque<Iterator<Event>> iterators;
        public QueueIterator(Collection<Iterator<Event>> iterators) {
            this.iterators = new LinkedBlockingDeque<>(iterators);
        }
        @Override
        public boolean hasNext() {
            while (!iterators.isEmpty() && !iterators.peekFirst().hasNext()) {
                iterators.removeFirst();
            }
            return !iterators.isEmpty();
        }
        @Override
        public Event next() {
            Event next = iterators.peekFirst().next();
            if (!iterators.peekFirst().hasNext()) {
                iterators.removeFirst();
            }
            return next;
        }
    }
    /**
     * Returned by nonEmptyQueue when every per-id queue is empty; offer never adds to it.
     */
    public final BlockingDeque defaultQueue = new LinkedBlockingDeque<>();
    /**
     * Initial capacity 16, load factor 0.75, concurrency level 4. This class never removes a queue
     * once it has been created.
     */
    public final Map<String, BlockingDeque<Event>> queues = new ConcurrentHashMap<>(16, 0.75f, 4);
    @Override
    public boolean offer(@NonNull Event item) {
        return queueFor(item.getId()).offer(item);
    }

    @NonNull
    @Override
    public List<Event> drain(@NonNull ItemCounter itemCounter) {
        // Each queue's drain appends to the same list, so the counter also sees events taken from
        // earlier queues.
        List<Event> result = new ArrayList<>(size());
        for (BlockingQueue<Event> queue: queues.values()) {
            drainQueueBatched(queue, result, itemCounter);
        }
        return result;
    }

    @Override
    public void drainBatch(@NonNull List<Event> item, @NonNull ItemCounter itemCounter) {
        if (isEmpty()) {
            return;
        }
        // Only the first non-empty queue in map iteration order is drained, and ConcurrentHashMap
        // leaves that order unspecified.
        drainQueueBatched(nonEmptyQueue(), item, itemCounter);
    }

    @Override
    public boolean offerAll(@NonNull Iterable<? extends Event> it) {
        if (it == null) {
            return false;
        }
        boolean acc = true;
        for (Event p : it) {
            // Once one offer fails, && skips the remaining offers, so later events are not queued
            // at all.
            acc = acc && offer(p);
        }
        return acc;
    }

    @Override
    public int getSizeInBytes() {
        int size = 0;
        for (Deque<Event> q: queues.values()) {
            for (Event p: q) {
                size += p.getSize();
            }
        }
        return size;
    }

    public final List<Event> subList(List<Event> input, int startIndex, int till) {
        List<Event> result = new ArrayList<>();
        for (int i = startIndex; i < till; ++i) {
            result.add(input.get(i));
        }
        return result;
    }

    public final void drainQueueBatched(
            @NonNull BlockingQueue<Event> q,
            @NonNull List<Event> result,
            @NonNull ItemCounter itemCounter) {

        if (result == null || itemCounter == null) {
            return;
        }
        q.drainTo(result);
        if (result.isEmpty()) {
            return;
        }
        // count gives how many leading events fit. With five events and a count of 3, the events
        // at indexes 3 and 4 are reoffered and three stay. With a count of 0, the first event is
        // dropped with a warning, the other four go back, and result ends up empty.
        int indexEnd = itemCounter.count(result);
        if (indexEnd == 0) {
            // case 1: first item alone breaks size constraint
            Event blocker = result.remove(0);
            LOG.log('w', "Dropping event %s as the event alone breaks size policy", blocker);
            // reoffer remaining items
            reoffer(result);
            result.clear();
        } else if (indexEnd < result.size()) {
            // case 2: found item that breaks constraints
            List<Event> remains = subList(result, indexEnd, result.size());
            LOG.log('w', "sending only %d events out of %s in current batch as total events "
                            + "size breaks size policy",
                    indexEnd, result.size());
            // reoffer items from removed point
            result.removeAll(remains);
            reoffer(remains);
        }
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public int size() {
        int size = 0;
        for (Deque<Event> q: queues.values()) {
            size += q.size();
        }
        return size;
    }

    @Override
    public void discard(ItemCounter checker) {
        // Uses the same batched drain and ignores its result, so events beyond the counter's limit
        // return to their queues and only the accepted batch is discarded.
        drain(checker);
    }

    @Override
    public boolean requeue(@NonNull List<Event> records) {
        if (records == null) {
            return false;
        }
        return reoffer(records);
    }

    @NonNull @Override
    public Iterator<Event> iterator() {
        List<Iterator<Event>> iterators = new ArrayList<>();
        for (Deque<Event> q : queues.values()) {
            iterators.add(q.iterator());
        }
        return new QueueIterator(iterators);
    }

    public final boolean reoffer(@NonNull List<Event> result) {
        boolean accumulated = true;
        // Walks the list backwards with offerFirst, which rebuilds the original order at each
        // head: reoffering [a, b] onto a queue holding [c] gives [a, b, c]. After one failed
        // offer, && skips the rest.
        for (ListIterator<Event> p = result.listIterator(result.size()); p.hasPrevious(); ) {
            Event ex = p.previous();
            accumulated = accumulated && queueFor(ex.getId()).offerFirst(ex);
        }
        return accumulated;
    }

    public final Deque<Event> queueFor(@NonNull String id) {
        return queues.computeIfAbsent(id, key -> new LinkedBlockingDeque<Event>());
    }

    public final BlockingQueue<Event> nonEmptyQueue() {

        for (BlockingQueue<Event> q: queues.values()) {
            if (!q.isEmpty()) {
                return q;
            }
        }
        return defaultQueue;
    }
}
