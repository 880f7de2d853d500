/*
 * A JSONException subtype with a fixed message, so callers can catch this case on its own.
 */
package unnamed;

import org.json.JSONException;

/**
 * Signals that the input holds no JSON value at its start (empty, blank or plain text).
 */
public class JsonEmptyException extends JSONException {
    public JsonEmptyException() {
        super("Json Parse Empty Exception");
    }
}
