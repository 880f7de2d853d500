/*
 * Keeps two MapFieldSchema instances that are created once, at class load. The lite schema is
 * always built, while the full one comes from reflection and stays null when that class cannot be
 * loaded or built. full() and lite() just return these fields.
 */
package unnamed;

public abstract class MapFieldSchemas {
    public static final MapFieldSchema FULL_SCHEMA = loadFullSchema();
    public static final MapFieldSchema LITE_SCHEMA = new MapFieldSchemaLite();

    // Returns null when the full schema class cannot be loaded.
    public static MapFieldSchema loadFullSchema() {
        try {
            @SuppressWarnings("unchecked")
            Class<MapFieldSchema> clazz = (Class<MapFieldSchema>) Class.forName("androidx.datastore.preferences.protobuf.MapFieldSchemaFull");
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static MapFieldSchema full() {
        return FULL_SCHEMA;
    }

    public static MapFieldSchema lite() {
        return LITE_SCHEMA;
    }
}
