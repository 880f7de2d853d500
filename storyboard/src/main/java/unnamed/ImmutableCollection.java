/*
 * Leaves storage and reading to subclasses and rejects every change; because the mutators are
 * final, no subclass can allow modification.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * Base of the immutable collections: every mutator throws UnsupportedOperationException, and
 * toArray copies through {@link #copyInto}.
 */
public abstract class ImmutableCollection extends AbstractCollection {

    /** Copies the elements into dst from offset on and returns the index after the last one. */
    public abstract int copyInto(Object[] dst, int offset);

    /** Returns a list view of this collection. */
    public abstract ImmutableList asList();

    /** True when this collection is a view over a larger one's storage. */
    public abstract boolean isPartialView();

    /**
     * Only the no-argument toArray is overridden; toArray with an array argument keeps
     * AbstractCollection's iterator-based version.
     */
    @Override
    public Object[] toArray() {
        // The array is sized by size() before copying, so copyInto must write exactly size()
        // elements from offset 0; writing fewer leaves trailing nulls.
        Object[] result = new Object[size()];
        copyInto(result, 0);
        return result;
    }

    @Override
    public final boolean add(Object e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }
}
