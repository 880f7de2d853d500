/*
 * Only put(String, Object) is overridden; on JSONException the object comes back unchanged, so
 * chained puts go on.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose put never throws: a value JSON can't hold (NaN, infinity) is left out.
 */
public class SafeJsonObject extends JSONObject {

    @Override
    public JSONObject put(String name, Object value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            return this;
        }
    }
}
