package unnamed;

/**
 * Receives the parts of a JSON document as offsets and lengths into the parsed array.
 */
public interface JsonCallback {
    /** An object key, without its quotes. */
    void onKey(byte[] text, int keyOffset, int keyLength);

    /** An object field: its key (without quotes) and its value (a string without quotes). */
    void onField(JsonParser.ValueType type, byte[] text, int keyOffset, int keyLength, int valueOffset, int valueLength);

    /** An array element at the given nesting depth (a string with its quotes). */
    void onElement(JsonParser.ValueType type, byte[] text, int offset, int length, int depth);
}
