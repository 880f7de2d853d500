/*
 * Two merge helpers that delegate to FieldSchema and ExtensionSchema, plus reflection helpers that
 * wrap member lookups and calls. field and method call setAccessible before returning a member, so
 * get and invoke can then reach non-public members. Every reflective failure surfaces as
 * IllegalStateException, so callers need no checked reflection catches.
 */
package unnamed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Merging helpers of the schemas, and the reflective access they need to protobuf-javalite members
 * that are not public.
 */
public final class SchemaUtil {

    private SchemaUtil() {
    }

    /** Appends the other message's fields to the message's. */
    public static void mergeFields(FieldSchema schema, Object message, Object otherMessage) {
        schema.merge(message, schema.getFieldValue(otherMessage));
    }

    /** Merges the other message's extensions into the message's, when it has any. */
    public static void mergeExtensions(ExtensionSchema schema, Object message, Object otherMessage) {
        ExtensionSet extensions = schema.getExtensions(otherMessage);
        if (extensions.iterator().hasNext()) {
            schema.getMutableExtensions(message).mergeFrom(extensions);
        }
    }

    static Field field(Class<?> type, String name) {
        try {
            // getDeclaredField finds only members declared on that exact class, not inherited
            // ones; the same holds for getDeclaredMethod.
            return accessible(type.getDeclaredField(name));
        } catch (NoSuchFieldException e) {
            // A missing member becomes an unchecked failure at lookup time rather than at use.
            throw new IllegalStateException(e);
        }
    }

    static Method method(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return accessible(type.getDeclaredMethod(name, parameterTypes));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the method; an unchecked exception it throws is rethrown as it is. */
    static Object invoke(Method method, Object target, Object... args) {
        try {
            // A null target works for a static method.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping keeps callers' catch clauses working for the method's own runtime
            // exceptions; checked exceptions and Errors are wrapped in IllegalStateException
            // instead.
            throw e.getCause() instanceof RuntimeException
                    ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T extends AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }
}
