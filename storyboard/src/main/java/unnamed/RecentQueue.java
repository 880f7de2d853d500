/*
 * A bounded ArrayDeque: adding through addLast to a full queue first evicts the oldest element.
 */
package unnamed;

import java.util.ArrayDeque;

/**
 * Keeps the most recent elements, oldest first: adding to a full queue drops the oldest element.
 */
public class RecentQueue extends ArrayDeque<Object> {
    public final int capacity;

    /** The element type and fill value are those of the callers' entries; the queue needs neither. */
    public RecentQueue(int capacity, Class elementType, Object fill) {
        super(Math.max(capacity, 1));
        this.capacity = capacity;
    }

    @Override
    public void addLast(Object element) {
        // A capacity of 0 or less makes addLast ignore every element, although the deque is still
        // allocated with room for one.
        if (capacity <= 0) {
            return;
        }
        if (size() == capacity) {
            pollFirst();
        }
        super.addLast(element);
    }
}
