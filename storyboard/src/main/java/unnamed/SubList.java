/*
 * A read-only window onto a parent ImmutableList that copies nothing; each index is shifted by
 * offset into the parent.
 */
package unnamed;

import com.google.common.base.Preconditions;

/**
 * A view of {@code length} elements of an immutable list, starting at {@code offset}.
 */
public class SubList extends ImmutableList {
    public final ImmutableList parent;
    public final int offset;
    public final int length;

    public SubList(ImmutableList parent, int offset, int length) {
        this.parent = parent;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public Object get(int index) {
        // Bounds are checked against length, not against the parent: with offset 2 and length 3,
        // get(0) reads parent index 2 and get(3) throws IndexOutOfBoundsException.
        Preconditions.checkElementIndex(index, length);
        return parent.get(index + offset);
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public boolean isPartialView() {
        return true;
    }
}
