/*
 * Walks an ImmutableList by index in both directions, with position as the cursor between
 * elements. remove, set and add are left to the base class, which rejects them.
 */
package unnamed;

import java.util.NoSuchElementException;

import com.google.common.collect.UnmodifiableListIterator;

/**
 * A read-only list iterator over an immutable list, starting before {@code index}.
 */
public class ImmutableListIterator extends UnmodifiableListIterator {
    public final ImmutableList list;
    public int position;

    public ImmutableListIterator(ImmutableList list, int index) {
        this.list = list;
        // index is not range-checked; an index past the size makes hasNext false at once.
        this.position = index;
    }

    // The shared empty iterator can be built while RegularImmutableList.EMPTY is still null
    // (class initialisation order), so a null list counts as empty.
    private int size() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean hasNext() {
        return position < size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Example: at position 2, next returns element 2 and moves to 3; previous then returns
        // element 2 again.
        return list.get(position++);
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return list.get(--position);
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }
}
