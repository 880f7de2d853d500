/*
 * Static byte-array and collection helpers: a null-or-empty test, a bounded naive pattern search,
 * and a last-element lookup that takes a fast path for lists.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

/**
 * Small helpers for byte arrays and lists.
 */
public abstract class ByteUtils {

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /** The first index from from (inclusive) to to (exclusive) where pattern starts, or -1. */
    public static int indexOf(byte[] bytes, byte[] pattern, int from, int to) {
        // The window is clamped to max(from, 0) up to min(to, length), and the last start tried
        // leaves room for the whole pattern; e.g. 10 bytes, a 3-byte pattern, from -2 and to 20
        // try starts 0 through 7. An empty pattern matches at the clamped start.
        for (int i = Math.max(from, 0); i <= Math.min(to, bytes.length) - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && bytes[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for null or empty input, and also when the last element itself is null.
     */
    public static <T> T lastOrNull(Collection<T> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        // Lists give the last element by index; other collections are walked to the end, so their
        // iteration order decides which element is last.
        if (items instanceof List) {
            return ((List<T>) items).get(items.size() - 1);
        }
        T last = null;
        for (T item : items) {
            last = item;
        }
        return last;
    }
}
