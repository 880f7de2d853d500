/*
 * Describes a protobuf map entry type by its key and value field types and defaults, and computes
 * or writes the entry's wire form. An entry is encoded with the key as field 1 and the value as
 * field 2, both through FieldCodec. computeFieldSize wraps that body size with the outer field tag
 * and FieldCodec's length-prefix sizing.
 */
package unnamed;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

public class MapFieldEntry {

    public final EntryMetadata metadata;
    public final Object value;
    public final Object key;

    public MapFieldEntry(WireFormat.FieldType keyType, Object defaultKey, WireFormat.FieldType valueType, Object defaultValue) {
        this.metadata = new EntryMetadata(keyType, defaultKey, valueType, defaultValue);
        // key and value hold the defaults, so a newly created entry stands for the default
        // key/value pair.
        this.key = defaultKey;
        this.value = defaultValue;
    }

    public static MapFieldEntry create(WireFormat.FieldType keyType, Object defaultKey, WireFormat.FieldType valueType, Object defaultValue) {
        return new MapFieldEntry(keyType, defaultKey, valueType, defaultValue);
    }

    /**
     * Writes the key before the value, using the field numbers 1 and 2 that computeEntrySize also
     * counts.
     */
    public static void writeEntry(CodedOutputStream codedOutput, EntryMetadata metadata, Object key, Object value) {
        FieldCodec.writeField(codedOutput, metadata.keyType, 1, key);
        FieldCodec.writeField(codedOutput, metadata.valueType, 2, value);
    }

    public static int computeEntrySize(EntryMetadata metadata, Object key, Object value) {
        return FieldCodec.computeSize(metadata.keyType, 1, key) +
                FieldCodec.computeSize(metadata.valueType, 2, value);
    }

    /**
     * Combines the outer tag size for fieldId with FieldCodec's length-prefixed size of the
     * key/value body.
     */
    public int computeFieldSize(int fieldId, Object key, Object value) {
        return CodedOutputStream.computeTagSize(fieldId) +
                FieldCodec.computeLengthPrefixSize(
                        computeEntrySize(metadata, key, value));
    }

    public EntryMetadata getMetadata() {
        return metadata;
    }

    public static class EntryMetadata {
        public final WireFormat.FieldType keyType;
        public final Object keyDefault;
        public final WireFormat.FieldType valueType;
        public final Object valueDefault;

        public EntryMetadata(WireFormat.FieldType keyType, Object keyDefault, WireFormat.FieldType valueType, Object valueDefault) {
            this.keyType = keyType;
            this.keyDefault = keyDefault;
            this.valueType = valueType;
            this.valueDefault = valueDefault;
        }
    }

}
