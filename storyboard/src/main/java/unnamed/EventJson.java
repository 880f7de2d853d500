/*
 * Builds an event's JSON object. The constructor copies the entries of up to two maps, and put
 * then adds or replaces keys one at a time, removing the dropped metric names from a "metrics"
 * object as it goes in; toString gives the finished JSON text.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON of one event. It starts with the entries of the given maps (e.g. orientation, the
 * pending configuration, the action's extras); the metric names in droppedMetrics are left out of
 * the "metrics" object put later.
 */
public class EventJson {
    public final JSONObject json = new JSONObject();
    public final Collection droppedMetrics;

    public EventJson(Map entries, Map moreEntries, Collection droppedMetrics) throws JSONException {
        this.droppedMetrics = droppedMetrics;
        // The second map is copied after the first, so on a shared key its value replaces the
        // first map's.
        putAll(entries);
        putAll(moreEntries);
    }

    private void putAll(Map entries) throws JSONException {
        if (entries != null) {
            for (Object entry : entries.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                json.put(String.valueOf(e.getKey()), JSONObject.wrap(e.getValue()));
            }
        }
    }

    /** Puts the value; a null value removes the key. */
    public EventJson put(String key, Object value) throws JSONException {
        if ("metrics".equals(key) && value instanceof JSONObject && !CollectionUtils.isEmpty(droppedMetrics)) {
            // The copy is made from the object's text, so the caller's metrics object keeps the
            // dropped names.
            JSONObject metrics = new JSONObject(value.toString());
            for (Object name : droppedMetrics) {
                metrics.remove(String.valueOf(name));
            }
            value = metrics;
        }
        json.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
