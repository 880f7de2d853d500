/*
 * Gives repeated-field lists a one-way mutable flag. makeImmutable clears it, no method here sets
 * it again, and subclasses must call ensureIsMutable at the start of every change so that a frozen
 * list rejects the change.
 */
package unnamed;

import java.util.AbstractList;

import com.google.protobuf.Internal;

/**
 * Base of protobuf's repeated-field lists: mutable until {@link #makeImmutable()}, after which
 * every change throws UnsupportedOperationException.
 */
public abstract class AbstractProtobufList<E> extends AbstractList<E> implements Internal.ProtobufList<E> {
    public boolean isMutable = true;

    @Override
    public boolean isModifiable() {
        return isMutable;
    }

    @Override
    public final void makeImmutable() {
        isMutable = false;
    }

    /** Throws when the list has been made immutable; every mutator calls it first. */
    protected void ensureIsMutable() {
        if (!isMutable) {
            throw new UnsupportedOperationException();
        }
    }
}
