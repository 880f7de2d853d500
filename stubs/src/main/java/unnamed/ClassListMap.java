// Stand-in for androidx.collection.ArrayMap (AndroidX collection, not reachable here): the maps
// of cached reflection lookups a VersionedParcel keeps.
package unnamed;

import java.util.HashMap;

/** A map; the stand-in keeps its entries in a HashMap. */
public class ClassListMap<K, V> extends HashMap<K, V> {
}
