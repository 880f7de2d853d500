// Stand-in for androidx.work.Data (AndroidX WorkManager, not reachable here): the key-value input
// and output of a unit of work.
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** An immutable set of key-value pairs handed to and returned by work. */
public final class Data {
    private final Map<String, Object> values;

    public Data(Map<String, ?> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public Map<String, Object> getKeyValueMap() {
        return values;
    }
}
