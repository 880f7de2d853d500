/*
 * parse starts at offset in text and hands each key, field and array element to the callback as it
 * is scanned.
 */
package unnamed;

import org.json.JSONException;

/**
 * Scans JSON in a byte array and reports what it finds to a JsonCallback as offsets into it.
 */
public interface JsonParser {
    void parse(byte[] text, int offset, JsonCallback callback) throws JSONException;

    enum ValueType {
        NUMBER,
        STRING,
        BOOL,
        NULL,
        OBJECT,
        ARRAY
    }
}
