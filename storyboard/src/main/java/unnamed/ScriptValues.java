/*
 * Represents script values with plain Java objects. Maps are HashMaps, numbers are Doubles,
 * booleans are Booleans and strings are Strings. Null and undefined are marker singletons. The
 * converters cast without checking, so callers should test with the matching isX method first or
 * risk a ClassCastException.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public abstract class ScriptValues {
    public static Object UNDEFINED = new Undefined();
    public static Object NULL = new Null();

    public ScriptValues() {
    }

    /**
     * Tells a missing key apart from a key mapped to Java null. For a map {"a": null}, "a" yields
     * NULL and "b" yields UNDEFINED.
     */
    public static Object getProperty(Object target, String name) {
        HashMap map = (HashMap)target;
        if(map.containsKey(name)) {
            Object value = map.get(name);
            return value == null?getNull():value;
        } else {
            return getUndefined();
        }
    }

    public static Object getNull() {
        return NULL;
    }

    public static void setProperty(Object target, String name, Object value) {
        HashMap map = (HashMap)target;
        // A Java null stored here is later read back as NULL, not UNDEFINED.
        map.put(name, value);
    }

    public static Object getUndefined() {
        return UNDEFINED;
    }

    public static boolean toBoolean(Object scriptBoolean) {
        return ((Boolean)scriptBoolean).booleanValue();
    }

    public static double toDouble(Object scriptNumber) {
        return ((Double)scriptNumber).doubleValue();
    }

    public static Map toMap(Object scriptMap) {
        return (HashMap)scriptMap;
    }

    public static String toStringValue(Object scriptString) {
        return (String)scriptString;
    }

    public static boolean isBoolean(Object maybeBoolean) {
        return maybeBoolean instanceof Boolean;
    }

    public static boolean isNull(Object maybeNull) {
        // The test is by type, so any instance of Null counts, not only the shared one.
        return maybeNull instanceof Null;
    }

    public static boolean isNumber(Object maybeNumber) {
        // Only a Double counts as a number, so an Integer or Long yields false.
        return maybeNumber instanceof Double;
    }

    public static boolean isMap(Object maybeMap) {
        return maybeMap instanceof HashMap;
    }

    public static boolean isString(Object maybeString) {
        return maybeString instanceof String;
    }

    public static boolean isUndefined(Object maybeUndefined) {
        return maybeUndefined instanceof Undefined;
    }

    public static Object boxBoolean(boolean v) {
        // Creates a new instance on every call, so compare results with equals rather than ==.
        return new Boolean(v);
    }

    public static Object boxNumber(double v) {
        return new Double(v);
    }

    public static Object newMap() {
        return new HashMap();
    }

    public static Object fromString(String nativeString) {
        return nativeString;
    }

    public static class Null {
        public Null() {
        }
    }

    public static class Undefined {
        public Undefined() {
        }
    }
}
