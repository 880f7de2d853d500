/*
 * Holds a stored configuration's parts and builds its JSON on demand, working on a copy so the
 * source map, the other maps and the list stay unchanged.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A configuration as it is stored: toString() gives the JSON of the source with the removed keys
 * left out, the added entries put in and each renamed key moved to its new name.
 */
public class FilteredConfig {
    public final Map source;
    public final Map added;
    public final Map renamed;
    public final List removed;

    public FilteredConfig(Map source, Map added, Map renamed, List removed) {
        this.source = source;
        this.added = added;
        this.renamed = renamed;
        this.removed = removed;
    }

    @Override
    public String toString() {
        Map result = new HashMap(source);
        result.keySet().removeAll(removed);
        result.putAll(added);
        // Renaming runs after the additions, so an added key is renamed too, and a new name that
        // is already present is overwritten; e.g. source {a:1,b:2} with renamed {a:b} gives {b:1}.
        for (Object key : renamed.keySet()) {
            if (result.containsKey(key)) {
                result.put(renamed.get(key), result.remove(key));
            }
        }
        return new JSONObject(result).toString();
    }
}
