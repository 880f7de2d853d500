/*
 * Static helpers that treat a null collection or map as empty wherever they read one. filter and
 * map both build fresh lists through orEmpty, so callers may modify the result and never get null
 * back; the predicate or function is only called when the input has elements.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Null-safe helpers for collections and maps.
 */
public abstract class CollectionUtils {

    /** True for null or empty. */
    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /** True for null or empty. */
    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    /** The collection, or an empty list for null. */
    public static <T> Collection<T> orEmpty(Collection<T> collection) {
        // Returns the shared immutable empty list for null, so callers must not add to the result.
        return collection != null ? collection : Collections.<T>emptyList();
    }

    /** The value under key, or defaultValue when the map is null or has no such value. */
    public static Object get(Map map, Object key, Object defaultValue) {
        Object value = map != null ? map.get(key) : null;
        // A key mapped to null gets the default just like an absent key; e.g. get({a=null}, "a",
        // 5) returns 5.
        return value != null ? value : defaultValue;
    }

    /** Whether any element of candidates is in collection; false when either is null. */
    public static boolean containsAny(Collection collection, Collection candidates) {
        if (collection == null || candidates == null) {
            return false;
        }
        // Stops at the first hit, and an empty candidates collection yields false; the cost is the
        // candidate count times the cost of collection.contains.
        for (Object candidate : candidates) {
            if (collection.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** A new list of the elements that pass the predicate; empty for null. */
    public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : orEmpty(collection)) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** A new list of the mapped elements, in order; empty for null. */
    public static <T, R> List<R> map(Collection<T> collection, Function<? super T, ? extends R> function) {
        List<R> result = new ArrayList<>();
        for (T item : orEmpty(collection)) {
            result.add(function.apply(item));
        }
        return result;
    }

    /** Whether both lists are null, or hold equal elements in the same order. */
    public static boolean listsEqual(List first, List second) {
        // Objects.equals handles the nulls: one null and one non-null list are unequal, otherwise
        // List.equals compares element by element.
        return Objects.equals(first, second);
    }

    /** The list's hash code; 0 for null. */
    public static int hashOf(List list) {
        // null gives 0 while an empty list gives 1 under the List hash rule, so equal lists still
        // hash alike as listsEqual requires.
        return list != null ? list.hashCode() : 0;
    }

    /** The elements as "[a, b]", or "null". */
    public static String toDisplayString(Collection collection) {
        // String.valueOf yields "null" for null and otherwise the collection's own toString.
        return String.valueOf(collection);
    }
}
