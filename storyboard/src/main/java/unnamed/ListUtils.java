/*
 * Static helpers that give List semantics for equals, indexOf and lastIndexOf. Each uses indexed
 * loops for RandomAccess lists and a ListIterator walk otherwise. Elements are compared with
 * Guava's Objects.equal, or with == for a null target, so null elements are found and compared
 * without exceptions. There is also a helper that builds an ArrayList from an iterator.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

public abstract class ListUtils {

    /**
     * The same instance is equal at once, and a non-list is never equal. Otherwise sizes must
     * match and elements must be equal pairwise in order.
     */
    public static boolean listEquals(List list, Object object) {
        // checkNotNull makes a null list throw NullPointerException first, even when object is
        // also null.
        if (object == Preconditions.checkNotNull(list)) {
            return true;
        }
        if (!(object instanceof List)) {
            return false;
        }
        List other = (List) object;
        int size = list.size();
        if (size != other.size()) {
            return false;
        }
        // Indexed access is used only when both lists are RandomAccess. Otherwise iterators are
        // walked together, so linked lists avoid repeated get(i) scans.
        if (list instanceof RandomAccess && other instanceof RandomAccess) {
            for (int i = 0; i < size; i++) {
                if (!Objects.equal(list.get(i), other.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // Sizes already match here, so this only stops early on the first unequal pair.
        return Iterators.elementsEqual(list.iterator(), other.iterator());
    }

    /**
     * Returns the first matching index, or -1 when nothing matches.
     */
    public static int listIndexOf(List list, Object object) {
        // get(i) is cheap only on RandomAccess lists; a LinkedList takes the iterator path, which
        // stays linear instead of quadratic.
        if (list instanceof RandomAccess) {
            return indexOfLinear(list, object);
        }
        ListIterator iter = list.listIterator();
        while (iter.hasNext()) {
            // Objects.equal is true for two nulls, so a null element is found like any other
            // value.
            if (Objects.equal(object, iter.next())) {
                // After next(), previousIndex() is the index of the element just returned.
                return iter.previousIndex();
            }
        }
        return -1;
    }

    /**
     * A null target is matched with ==, because calling equals on null would throw.
     */
    public static int indexOfLinear(List list, Object target) {
        int size = list.size();
        int i = 0;
        if (target == null) {
            for (; i < size; i++) {
                if (list.get(i) == null) {
                    return i;
                }
            }
        } else {
            for (; i < size; i++) {
                // equals is called on the target, which is non-null here, so null elements are
                // passed over without error.
                if (target.equals(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int listLastIndexOf(List list, Object object) {
        if (list instanceof RandomAccess) {
            return lastIndexOfLinear(list, object);
        }
        // Starting at size() places the cursor after the last element, so the scan runs backward.
        ListIterator iter = list.listIterator(list.size());
        while (iter.hasPrevious()) {
            if (Objects.equal(object, iter.previous())) {
                // After previous(), nextIndex() is the index of the element just returned.
                return iter.nextIndex();
            }
        }
        return -1;
    }

    public static int lastIndexOfLinear(List list, Object target) {
        if (target == null) {
            // Scanning from the end makes the first hit the last occurrence: for [a, b, a] and a,
            // i starts at 2 and returns 2 at once.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) == null) {
                    return i;
                }
            }
        } else {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (target.equals(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static ArrayList newArrayList() {
        return new ArrayList<>();
    }

    public static ArrayList collectList(Iterator iter) {
        ArrayList list = newArrayList();
        // Consumes the iterator, which is exhausted afterward.
        Iterators.addAll(list, iter);
        return list;
    }
}
