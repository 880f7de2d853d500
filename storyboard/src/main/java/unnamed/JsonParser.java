package unnamed;

import org.json.JSONException;

/**
 * Reads a JSON document from a byte array and reports what it finds to a {@link JsonCallback}.
 */
public interface JsonParser {
    /** Parses the value that starts at offset. */
    void parse(byte[] text, int offset, JsonCallback callback) throws JSONException;

    /** The kind of a JSON value. */
    enum ValueType {
        NUMBER,
        STRING,
        BOOL,
        NULL,
        OBJECT,
        ARRAY
    }
}
