/*
 * Creates HashMap-backed maps, either through of overloads that put one to seven key-value pairs,
 * or through a Builder that accepts puts until a single build hands its map over. Every map
 * returned is a new mutable HashMap, so the caller may keep changing it. The of overloads put
 * their pairs in argument order, so with a duplicate key the later pair wins.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Static utility methods pertaining to {@link Map} instances.
 */
public abstract class Maps {

    /**
     * Properties Map Builder.
     */
    public static final class Builder {
        /**
         * Each builder owns a fresh map, and build returns this same instance rather than a copy,
         * so the receiver can still change it.
         */
        public Map map = newHashMap();
        /**
         * Cleared by the first build; after that both build and put throw IllegalStateException,
         * so each builder yields exactly one map.
         */
        public boolean open = true;


        public Map build() {
            if (open) {
                open = false;
                return map;
            } else {
                throw new IllegalStateException(
                        "Underlying map has already been built");
            }
        }

        /**
         * Returns this for chaining; as with any HashMap, null keys and values are accepted, and a
         * repeated key replaces the earlier value.
         */
        public Builder put(Object key, Object value) {
            if (open) {
                map.put(key, value);
                return this;
            } else {
                throw new IllegalStateException(
                        "Underlying map has already been built");
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a {@code HashMap} instance.
     */
    public static HashMap newHashMap() {
        return new HashMap();
    }

    /**
     * Creates a {@code Map} instance backed by a {@code HashMap}.
     *
     */
    public static Map newMap() {
        return newHashMap();
    }

    /**
     * Returns a new mutable map containing a single entry.
     *
     * @param key1  first key
     * @param value1 value to which first key is mapped
     * @return the new map
     */
    public static Map of(Object key1,
                                                 Object value1) {
        // For example, of("a", 1) returns a mutable map holding a=1.
        Map map = newMap();
        map.put(key1, value1);
        return map;
    }

    public static Map of(Object key1,
                                                 Object value1, Object key2, Object value2) {
        // Pairs are put in order, so of("k", 1, "k", 2) returns a map holding only k=2.
        Map map = newMap();
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    public static Map of(Object key1,
                                                 Object value1, Object key2, Object value2, Object key3,
                                                 Object value3) {
        Map map = newMap();
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        return map;
    }

    public static Map of(Object key1,
                                                 Object value1, Object key2, Object value2, Object key3,
                                                 Object value3, Object key4, Object value4) {
        Map map = newMap();
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
        return map;
    }

    public static Map of(Object key1,
                                                 Object value1, Object key2, Object value2, Object key3,
                                                 Object value3, Object key4, Object value4, Object key5,
                                                 Object value5) {
        Map map = newMap();
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
        map.put(key5, value5);
        return map;
    }

    public static Map of(Object key1,
                                                 Object value1, Object key2, Object value2, Object key3,
                                                 Object value3, Object key4, Object value4, Object key5,
                                                 Object value5, Object key6, Object value6) {
        Map map = newMap();
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
        map.put(key5, value5);
        map.put(key6, value6);
        return map;
    }

    public static Map of(Object key1,
                                                 Object value1, Object key2, Object value2, Object key3,
                                                 Object value3, Object key4, Object value4, Object key5,
                                                 Object value5, Object key6, Object value6, Object key7,
                                                 Object value7) {
        Map map = newMap();
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
        map.put(key5, value5);
        map.put(key6, value6);
        map.put(key7, value7);
        return map;
    }

}
