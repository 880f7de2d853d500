/*
 * Base for read-only random-access lists: subclasses supply size() and get(), and the lookups,
 * equality and hashing here are built on those two calls. The index-based mutators here all throw
 * UnsupportedOperationException. The static factories hand back one shared EMPTY for any
 * zero-length result, and subList returns a SubList view unless the range is whole or empty.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.UnmodifiableListIterator;

/**
 * An immutable {@link List} implementation.
 */
public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {
    /**
     * One iterator serves every empty list, since 0 is the only valid position in an empty list.
     */
    public static final UnmodifiableListIterator EMPTY_LIST_ITERATOR = new ImmutableListIterator(RegularImmutableList.EMPTY, 0);

    @Override
    public final UnmodifiableListIterator listIterator(int index) {
        // Allows index == size, a position after the last element; e.g. size 3 accepts 0 through 3
        // and rejects 4 or -1.
        Preconditions.checkPositionIndex(index, size(), "index");
        if (isEmpty()) {
            return EMPTY_LIST_ITERATOR;
        }
        return new ImmutableListIterator(this, index);
    }

    @Override
    public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int index, Collection newElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(Object target) {
        return indexOf(target) >= 0;
    }

    /**
     * Nothing checks bounds here, so dst must have room for offset + size slots; the return is the
     * next free index, e.g. offset 2 with size 3 returns 5.
     */
    @Override
    public int copyInto(Object[] dst, int offset) {
        int size = size();
        for (int i = 0; i < size; i++) {
            Object e = get(i);
            dst[offset + i] = e;
        }
        return offset + size;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof List) {
            List<?> that = (List<?>) obj;
            int size = size();
            if (size != that.size()) {
                return false;
            }
            // RandomAccess lists are compared by index; any other list is walked with parallel
            // iterators, because get(i) may be slow on it.
            if (that instanceof RandomAccess) {
                for (int i = 0; i < size; i++) {
                    if (!Objects.equal(get(i), that.get(i))) {
                        return false;
                    }
                }
            } else {
                Iterator<?> otherIterator = that.iterator();
                for (Iterator<?> i = iterator(); i.hasNext(); ) {
                    if (!otherIterator.hasNext()) {
                        return false;
                    }
                    Object elem = i.next();
                    Object elemOther = otherIterator.next();
                    if (!Objects.equal(elem, elemOther)) {
                        return false;
                    }
                }
                if (otherIterator.hasNext()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same 31-based formula as List.hashCode, so equal lists of any List class hash
        // alike; e.g. one element hashing to 5 gives 31 * 1 + 5 = 36. It relies on elements being
        // non-null.
        int hashCode = 1;
        int n = size();
        for (int i = 0; i < n; i++) {
            hashCode = 31 * hashCode + get(i).hashCode();
        }
        return hashCode;
    }

    @Override
    public final int indexOf(Object target) {
        // A null target returns -1 without scanning.
        if (target == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (target.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Iterator iterator() {
        return listIterator();
    }

    @Override
    public final int lastIndexOf(Object target) {
        if (target == null) {
            return -1;
        }
        for (int i = size() - 1; i >= 0; i--) {
            if (target.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final ImmutableList asList() {
        return this;
    }

    public static ImmutableList copyOf(Collection elements) {
        // An immutable source is reused as is unless its list is a partial view, which is copied
        // into a fresh array instead.
        if (elements instanceof ImmutableCollection) {
            ImmutableList list = ((ImmutableCollection) elements).asList();
            if (!list.isPartialView()) {
                return list;
            }
            Object[] array = list.toArray();
            return ofArray(array, array.length);
        }
        Object[] array = elements.toArray();
        int len = array.length;
        // Nulls are rejected with their position in the message, e.g. "at index 2".
        for (int i = 0; i < len; i++) {
            if (array[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
        return ofArray(array, len);
    }

    public static ImmutableList ofArray(Object[] newElements, int length) {
        // Any zero length maps to the shared EMPTY; length may be less than the array length.
        return (length == 0) ? RegularImmutableList.EMPTY : new RegularImmutableList(newElements, length);
    }

    public static ImmutableList empty() {
        return RegularImmutableList.EMPTY;
    }

    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        // Requires 0 <= fromIndex <= toIndex <= size; e.g. size 5 with subList(1, 3) gives a
        // SubList starting at 1 with length 2.
        Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
        int length = toIndex - fromIndex;
        // A full range returns this list itself.
        if (length == size()) {
            return this;
        }
        if (length == 0) {
            return RegularImmutableList.EMPTY;
        }

        return new SubList(this, fromIndex, length);
    }
}
