/*
 * JSON exception for input that ended early, keeping the position reached.
 */
package unnamed;

import org.json.JSONException;

public class JsonEofException extends JSONException {
    public final int position;

    public JsonEofException(int pos) {
        super("Json Parse EOF Exception");
        this.position = pos;
    }
}
