package unnamed;

/**
 * Receives what a JsonParser finds, as offsets and lengths into the scanned bytes.
 */
public interface JsonCallback {
    /** A key, without its quotes. */
    void onKey(byte[] text, int pos, int len);

    /** A key and its value; a string value comes without its quotes. */
    void onField(JsonParser.ValueType type, byte[] text, int keyPos, int keyLen, int valuePos, int valueLen);

    /** An array element at the given nesting depth. */
    void onElement(JsonParser.ValueType type, byte[] text, int pos, int len, int depth);
}
