/*
 * Builds one JSONObject step by step: the constructor stores the three memory figures, and addCpu
 * and addEntries add keys later. toJsonObject returns that live object, so anything added after
 * the call still shows in it. Every JSONException is rethrown unchecked as IllegalStateException.
 */
package unnamed;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metrics of one event (its "metrics" JSON): memory, and what the metrics collector adds
 * (CPU samples, battery level, timings ...). Values that are not known (below 0) are left out.
 */
public class MemoryJson implements JsonProvider {
    public final JSONObject json = new JSONObject();

    public MemoryJson(long totalMemory, int usedMemory, long freeMemory) {
        putKnown("totalMemory", totalMemory);
        // usedMemory is an int widened to long for putKnown, so the same below-zero check applies
        // to it.
        putKnown("usedMemory", usedMemory);
        putKnown("freeMemory", freeMemory);
    }

    private void putKnown(String key, long value) {
        // Zero counts as known: freeMemory -1 leaves the key out, while 0 stores 0.
        if (value >= 0) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Adds the CPU samples under "cpu"; nothing for null or empty. */
    public void addCpu(List samples) {
        if (!CollectionUtils.isEmpty(samples)) {
            try {
                json.put("cpu", new JSONArray(samples));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Adds the entries as an object under key; nothing for null or empty. */
    public void addEntries(String key, Map entries) {
        if (!CollectionUtils.isEmpty(entries)) {
            try {
                // A key already present, such as "cpu", has its value replaced, as JSONObject.put
                // does.
                json.put(key, new JSONObject(entries));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() {
        return json;
    }
}
