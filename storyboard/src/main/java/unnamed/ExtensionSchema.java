/*
 * Entry point for extension access. It resolves the reflective handles once, and each call wraps
 * the message's FieldSet, or null when there is none, in an ExtensionSet.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.google.protobuf.GeneratedMessageLite.ExtendableMessage;
import com.google.protobuf.MessageLite;

/**
 * The extensions of lite messages. protobuf-javalite keeps them in ExtendableMessage's protected
 * field extensions, of its package-private type FieldSet, and copies them before a change in the
 * package-private ensureExtensionsAreMutable; no public API reaches either, so both are called by
 * reflection. Other messages have no extensions.
 */
public final class ExtensionSchema {
    /**
     * Package-visible so that ExtensionSet can read the FieldSet type from it.
     */
    static final Field EXTENSIONS = SchemaUtil.field(ExtendableMessage.class, "extensions");
    private static final Method ENSURE_MUTABLE = SchemaUtil.method(ExtendableMessage.class, "ensureExtensionsAreMutable");

    /** Whether messages of this default instance's type can hold extensions. */
    public boolean hasExtensions(MessageLite defaultInstance) {
        return defaultInstance instanceof ExtendableMessage;
    }

    public ExtensionSet getExtensions(Object message) {
        return new ExtensionSet(message instanceof ExtendableMessage ? SchemaUtil.get(EXTENSIONS, message) : null);
    }

    /** The message's extensions, copied into the message first when they are immutable. */
    public ExtensionSet getMutableExtensions(Object message) {
        // There is no type check here, so the message must be an ExtendableMessage; the mutable
        // FieldSet that the call returns is wrapped.
        return new ExtensionSet(SchemaUtil.invoke(ENSURE_MUTABLE, message));
    }

    public void makeImmutable(Object message) {
        // A message without extensions wraps null, which makeImmutable ignores.
        getExtensions(message).makeImmutable();
    }
}
