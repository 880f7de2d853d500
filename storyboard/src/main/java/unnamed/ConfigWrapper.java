/*
 * Reads and writes a configuration map, with typed getters that fall back to defaults when a key
 * is missing or holds the wrong type. Sections and list entries are wrapped in new instances with
 * the parent's type and manager, and a section over a map present in the data shares that map, so
 * writes through it change the parent. merge builds a new map in which this configuration's values
 * win and nested maps are combined recursively.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A RemoteConfig2 over a map parsed from JSON (nested maps and lists), with its configuration type.
 */
public class ConfigWrapper implements RemoteConfig2 {
    public final Map values;
    public final int type;
    public final ConfigManager manager;

    public ConfigWrapper(Map values, int type, ConfigManager manager) {
        this.values = values;
        this.type = type;
        this.manager = manager;
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public Object get(String key, Object defaultValue) {
        Object value = values.get(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public RemoteConfig2 getSection(String key) {
        Object value = values.get(key);
        // A missing or non-map value yields an empty detached section, so writes to it never reach
        // the parent.
        return new ConfigWrapper(value instanceof Map ? (Map) value : new HashMap(), type, manager);
    }

    @Override
    public Collection getCollection(String key, Collection defaultValue) {
        Object value = values.get(key);
        return value instanceof Collection ? (Collection) value : defaultValue;
    }

    @Override
    public Collection<RemoteConfig2> getList(String key) {
        Collection<RemoteConfig2> sections = new ArrayList<>();
        // Entries that are not maps are skipped; e.g. [{a:1}, 3, {b:2}] gives two sections.
        for (Object value : getCollection(key, Collections.emptyList())) {
            if (value instanceof Map) {
                sections.add(new ConfigWrapper((Map) value, type, manager));
            }
        }
        return sections;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        // Any Number is narrowed, so a stored 2.9 read through getLong gives 2.
        return getNumber(key, defaultValue).floatValue();
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return getNumber(key, defaultValue).longValue();
    }

    @Override
    public Number getNumber(String key, Number defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? (Number) value : defaultValue;
    }

    @Override
    public boolean hasKey(String key) {
        // Unlike get, this is true for a key mapped to null.
        return values.containsKey(key);
    }

    @Override
    public void put(String key, Object value) {
        // Writes go straight to the backing map, which throws when that map is immutable, as for
        // the shared empty configuration.
        values.put(key, value);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public Map asMap() {
        return values;
    }

    @Override
    public RemoteConfig2 merge(RemoteConfig2 other) {
        // The result keeps this wrapper's type and manager whatever the type of other; a null
        // other just copies this map.
        return new ConfigWrapper(merge(values, other != null ? other.asMap() : new HashMap()), type, manager);
    }

    /** A new map with every entry of first and the entries of second whose keys first lacks. */
    public static Map merge(Map first, Map second) {
        // Starting from a copy of second and writing first's entries over it makes first win on
        // conflicts; e.g. first {a:1, n:{x:1}} and second {a:2, b:3, n:{y:2}} give {a:1, b:3,
        // n:{x:1, y:2}}. Nested maps only second has are put in by reference.
        Map result = new HashMap(second);
        for (Object key : first.keySet()) {
            Object value = first.get(key);
            Object otherValue = second.get(key);
            result.put(key, value instanceof Map && otherValue instanceof Map ? merge((Map) value, (Map) otherValue) : value);
        }
        return result;
    }

    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }
}
