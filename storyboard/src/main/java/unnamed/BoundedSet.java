/*
 * Insertion-ordered set capped at maxSize that evicts its oldest entry; both methods synchronize
 * on the instance.
 */
package unnamed;

import java.util.LinkedHashSet;

public final class BoundedSet {
    public final int maxSize;
    public final LinkedHashSet items;

    public BoundedSet(final int maxSize) {
        this.maxSize = maxSize;
        this.items = new LinkedHashSet(maxSize);
    }

    public final synchronized boolean add(final Object value) {
        // Removing first moves a re-added value to the newest slot: with maxSize 2 holding a and
        // b, adding c drops a.
        this.items.remove(value);
        if (this.items.size() == maxSize) {
            this.items.remove(this.items.iterator().next());
        }
        return this.items.add(value);
    }

    public final synchronized boolean contains(final Object value) {
        return items.contains(value);
    }
}
