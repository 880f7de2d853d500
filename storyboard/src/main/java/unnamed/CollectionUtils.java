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
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** True for a null or empty collection. */
    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /** True for a null or empty map. */
    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    /** The collection itself, or an empty list for null. */
    public static <T> Collection<T> orEmpty(Collection<T> collection) {
        return collection == null ? Collections.<T>emptyList() : collection;
    }

    /** Each element mapped in order; null gives an empty list. */
    public static <T, R> List<R> map(Collection<T> collection, Function<T, R> mapper) {
        List<R> result = new ArrayList<>();
        if (collection != null) {
            for (T item : collection) {
                result.add(mapper.apply(item));
            }
        }
        return result;
    }

    /** The elements that pass the filter, in order; null gives an empty list. */
    public static <T> List<T> filter(Collection<T> collection, Predicate<T> filter) {
        List<T> result = new ArrayList<>();
        if (collection != null) {
            for (T item : collection) {
                if (filter.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** The last element, or null for a null or empty list. */
    public static <T> T getLast(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    /** Whether any element of items is in names; false when either is null or empty. */
    public static boolean containsAny(Collection names, Collection items) {
        if (isEmpty(names) || isEmpty(items)) {
            return false;
        }
        for (Object item : items) {
            if (names.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /** Element-wise equality; two nulls are equal. */
    public static boolean listsEqual(List first, List second) {
        return Objects.equals(first, second);
    }

    /** A hash over the elements, 0 for null. */
    public static int hashOf(List list) {
        return list == null ? 0 : list.hashCode();
    }

    /** The value for key, or defaultValue when the map is null or has no such key. */
    public static Object get(Map map, Object key, Object defaultValue) {
        if (map == null || !map.containsKey(key)) {
            return defaultValue;
        }
        return map.get(key);
    }

    /** "[a, b]" for a collection, "null" for null. */
    public static String toDisplayString(Collection collection) {
        return collection == null ? "null" : collection.toString();
    }
}
