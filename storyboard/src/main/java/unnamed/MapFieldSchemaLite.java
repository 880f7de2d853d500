package unnamed;

/**
 * The map field schema of the lite runtime.
 */
public class MapFieldSchemaLite implements MapFieldSchema {
}
