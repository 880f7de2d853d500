/*
 * Holds a caller's map and, on every toJsonObject call, builds a fresh JSONObject from it, so
 * later changes to the map appear in the next result.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

/**
 * Where an event came from beyond the native view (a hybrid page, a plug-in ...): written as the
 * event's "extraInfo".
 */
public class SourceContext implements JsonProvider {
    public final Map<String, Object> values;

    public SourceContext(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public JSONObject toJsonObject() {
        return new JSONObject(values);
    }
}
