package unnamed;

import org.json.JSONException;

/**
 * The JSON input holds no value.
 */
public class JsonEmptyException extends JSONException {
    public JsonEmptyException() {
        super("Empty JSON input");
    }
}
