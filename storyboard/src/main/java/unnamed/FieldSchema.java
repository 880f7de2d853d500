/*
 * Reads, merges, sizes and writes the unknown fields of generated lite messages, using reflective
 * handles that are looked up once when the class loads. getFieldValue, merge and makeImmutable act
 * on a message, while sizeOfValue and writeValue take the field set itself. A caller therefore
 * fetches the set with getFieldValue first and passes it on. makeImmutable freezes the message's
 * current set, so it belongs after all merging is done.
 */
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.UnknownFieldSetLite;

/**
 * The unknown fields of generated lite messages, sized and written in MessageSet format (each
 * unknown field must then be length-delimited: it becomes an item with its number as type id).
 * protobuf-javalite keeps them in the protected field GeneratedMessageLite.unknownFields and merges
 * them in the protected mergeUnknownFields; no public API reaches either, so both are called by
 * reflection.
 */
public final class FieldSchema {
    private static final Field UNKNOWN_FIELDS = SchemaUtil.field(GeneratedMessageLite.class, "unknownFields");
    private static final Method MERGE_UNKNOWN_FIELDS =
            SchemaUtil.method(GeneratedMessageLite.class, "mergeUnknownFields", UnknownFieldSetLite.class);

    public UnknownFieldSetLite getFieldValue(Object message) {
        return (UnknownFieldSetLite) SchemaUtil.get(UNKNOWN_FIELDS, message);
    }

    /** Appends the given unknown fields to the message's (into a new mutable set). */
    public void merge(Object message, UnknownFieldSetLite value) {
        SchemaUtil.invoke(MERGE_UNKNOWN_FIELDS, message, value);
    }

    /**
     * The cast fails with ClassCastException for anything but an UnknownFieldSetLite.
     */
    public int sizeOfValue(Object value) {
        return ((UnknownFieldSetLite) value).getSerializedSizeAsMessageSet();
    }

    public void makeImmutable(Object message) {
        getFieldValue(message).makeImmutable();
    }

    /**
     * The checked IOException from the stream is wrapped so that writeValue needs no throws
     * clause.
     */
    public void writeValue(Object value, MessageWriter writer) {
        try {
            ((UnknownFieldSetLite) value).writeAsMessageSetTo(writer.output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
