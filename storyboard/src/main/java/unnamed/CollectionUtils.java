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

    /** A new list of the elements that match, in order. */
    public static <T> Collection<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : collection) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** A new list (so it may be cast to List) of each element mapped, in order. */
    public static <T, R> Collection<R> map(Collection<T> collection, Function<? super T, ? extends R> mapper) {
        List<R> result = new ArrayList<>(collection.size());
        for (T item : collection) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    /** True when the two share an element; false when either is null or empty. */
    public static boolean containsAny(Collection first, Collection second) {
        return !isEmpty(first) && !isEmpty(second) && !Collections.disjoint(first, second);
    }

    public static boolean listsEqual(List first, List second) {
        return Objects.equals(first, second);
    }

    public static int hashOf(List list) {
        return Objects.hashCode(list);
    }

    /** The elements as "[a, b]", or "null". */
    public static String toDisplayString(Collection collection) {
        return String.valueOf(collection);
    }

    /** The empty list in place of null. */
    public static <T> Collection<T> orEmpty(Collection<T> collection) {
        return collection == null ? Collections.emptyList() : collection;
    }

    /** The value under key, or defaultValue when the map is null or has no such key. */
    public static Object get(Map map, Object key, Object defaultValue) {
        return map != null && map.containsKey(key) ? map.get(key) : defaultValue;
    }
}
