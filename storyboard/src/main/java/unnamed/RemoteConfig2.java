/*
 * Abstracts a configuration held as a nested map: typed getters with fallbacks, sections and lists
 * wrapped again as configurations, and a type tag that listeners filter on. DEFAULT_KEYS covers
 * fetched and stored configurations and leaves out merge parts of type 2.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A configuration: a JSON-like map of values and sections, with its type (0 fetched from the
 * server, 1 loaded from storage or local, 2 a remote part being merged). toString() gives its JSON.
 */
public interface RemoteConfig2 {
    /** The configuration types that listeners take: fetched (0) and stored or local (1). */
    Collection DEFAULT_KEYS = Collections.unmodifiableList(Arrays.asList(0, 1));

    /** The raw value, or null when the key is absent. */
    Object get(String key);

    Object get(String key, Object defaultValue);

    /** The nested map under key as a configuration; an empty one when there is none. */
    RemoteConfig2 getSection(String key);

    Collection getCollection(String key, Collection defaultValue);

    /** The maps in the list under key, each as a configuration; empty when there is none. */
    Collection<RemoteConfig2> getList(String key);

    float getFloat(String key, float defaultValue);

    long getLong(String key, long defaultValue);

    Number getNumber(String key, Number defaultValue);

    boolean hasKey(String key);

    void put(String key, Object value);

    int size();

    boolean isEmpty();

    /**
     * ProcessorChain routes each configuration only to the steps whose declared types contain this
     * value.
     */
    int getType();

    /** The backing map itself, so changes to it change this configuration. */
    Map asMap();

    /**
     * A new configuration with every value of this one and, where this one has none, the values of
     * other (nested sections are merged the same way). A null other gives a copy.
     */
    RemoteConfig2 merge(RemoteConfig2 other);
}
