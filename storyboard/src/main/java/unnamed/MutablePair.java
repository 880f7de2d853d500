/*
 * Plain holder of two public fields, which set replaces together. equals and hashCode read the
 * fields each time they are called, so their results follow the current values.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Mutable pair. Changing first or second after it is used as a hash key changes its hash code.
 */
public class MutablePair {
    public Object first;
    public Object second;

    public static boolean areEqual(Object a, Object b) {
        // Null-safe. Two nulls are equal.
        return a == b || (a != null && a.equals(b));
    }

    public void set(@Nullable Object first, @Nullable Object second) {
        this.first = first;
        this.second = second;
    }

    // Equal only to a MutablePair holding equal values.
    @Override
    public boolean equals(Object other) {
        // Because of instanceof, a subclass instance with equal values also counts as equal, and
        // null gives false.
        if (!(other instanceof MutablePair)) {
            return false;
        }
        MutablePair o = (MutablePair) other;
        return areEqual(o.first, this.first)
                && areEqual(o.second, this.second);
    }

    @Override
    public int hashCode() {
        // XOR makes (a, b) and (b, a) hash the same, and a pair of two equal values hashes to 0.
        return (first == null ? 0 : first.hashCode())
                ^ (second == null ? 0 : second.hashCode());
    }

    @NonNull
    @Override
    public String toString() {
        // Separates the two values with one space, so first "a" and second null give Pair{a null}.
        return "Pair{" + first + " " + second + "}";
    }
}
