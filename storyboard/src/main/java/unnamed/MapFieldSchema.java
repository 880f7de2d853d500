package unnamed;

/**
 * The operations on a map field's storage, one implementation per runtime (full or lite).
 */
public interface MapFieldSchema {
}
