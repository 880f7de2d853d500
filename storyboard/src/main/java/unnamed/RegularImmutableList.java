/*
 * Exposes the first size elements of a backing array as a read-only list, keeping the array by
 * reference.
 */
package unnamed;

import com.google.common.base.Preconditions;

/**
 * An immutable list over the first {@code size} slots of an array.
 */
public class RegularImmutableList extends ImmutableList {
    public static final RegularImmutableList EMPTY = new RegularImmutableList(new Object[0], 0);

    public final Object[] array;
    public final int size;

    public RegularImmutableList(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    @Override
    public Object get(int index) {
        // Guava's checkElementIndex rejects indexes below 0 and indexes at or beyond size, so get
        // never returns slots past size.
        Preconditions.checkElementIndex(index, size);
        return array[index];
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isPartialView() {
        return false;
    }
}
