/*
 * Thin reflective wrapper over a FieldSet. Its method handles are looked up once, when the class
 * loads, from the field type that ExtensionSchema found, and the reading methods treat a null set
 * as empty.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/**
 * A lite message's extensions: protobuf-javalite's package-private FieldSet, whose public methods
 * are called by reflection. A message that cannot hold extensions has none (an empty set).
 */
public final class ExtensionSet {
    /**
     * The FieldSet class is taken from the field's declared type because code outside its package
     * cannot name it.
     */
    private static final Class<?> FIELD_SET = ExtensionSchema.EXTENSIONS.getType();
    private static final Method IS_INITIALIZED = SchemaUtil.method(FIELD_SET, "isInitialized");
    private static final Method SIZE = SchemaUtil.method(FIELD_SET, "getMessageSetSerializedSize");
    private static final Method ITERATOR = SchemaUtil.method(FIELD_SET, "iterator");
    /**
     * mergeFrom is looked up with a FieldSet parameter, to match the other set's type.
     */
    private static final Method MERGE = SchemaUtil.method(FIELD_SET, "mergeFrom", FIELD_SET);
    private static final Method MAKE_IMMUTABLE = SchemaUtil.method(FIELD_SET, "makeImmutable");

    /** The FieldSet, or null for none. */
    private final Object fields;

    ExtensionSet(Object fields) {
        this.fields = fields;
    }

    /** Whether every message-typed extension has its required fields. */
    public boolean isInitialized() {
        // A null set holds no extensions, so it counts as initialized and serializes to 0 bytes.
        return fields == null || (Boolean) SchemaUtil.invoke(IS_INITIALIZED, fields);
    }

    /** The bytes the extensions take as MessageSet items. */
    public int getSerializedSize() {
        return fields == null ? 0 : (Integer) SchemaUtil.invoke(SIZE, fields);
    }

    /** The extensions as Map.Entry (descriptor, value), in field-number order. */
    public Iterator<?> iterator() {
        return fields == null ? Collections.emptyIterator() : (Iterator<?>) SchemaUtil.invoke(ITERATOR, fields);
    }

    /** Merges the other set in; this set must be mutable. */
    public void mergeFrom(ExtensionSet other) {
        SchemaUtil.invoke(MERGE, fields, other.fields);
    }

    public void makeImmutable() {
        if (fields != null) {
            SchemaUtil.invoke(MAKE_IMMUTABLE, fields);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two sets are equal when their FieldSets are equal, and two empty wrappers (both null)
        // are equal.
        return other instanceof ExtensionSet && Objects.equals(fields, ((ExtensionSet) other).fields);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fields);
    }
}
