/*
 * Each shadow extends the shadow of its class's parent, as the real classes do, so the values a
 * WritableNativeMap or WritableNativeArray puts are the ones that the readable classes' import
 * methods return.
 */
package stubs.react;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for React Native's native libraries (libreactnativejni, libfabricjni), which do not
 * load on the JVM: their loading is skipped, and the C++ side of the bridge maps and arrays is
 * replaced by Robolectric shadows that keep the values of {@code WritableNativeMap}
 * and {@code WritableNativeArray} (and so of {@code Arguments.createMap()}, {@code createArray()}
 * and {@code makeNativeMap}) in Java, and hand them to react-android's own readers, so that what
 * JavaScript would receive can be read with {@code getString}, {@code toHashMap} and the like.
 * Numbers are kept as JS numbers (Double), longs as Long. {@link HostShadowProvider} installs them.
 */
public final class NativeShadows {

    private NativeShadows() {
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableNativeMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }

    static Object[] typesOf(Collection<Object> values) {
        List<ReadableType> types = new ArrayList<>();
        for (Object value : values) {
            types.add(typeOf(value));
        }
        return types.toArray();
    }

    /** The native library load, which the maps' class initializers run; nothing to load here. */
    @Implements(className = "com.facebook.react.bridge.ReactBridge", isInAndroidSdk = false)
    public static class ShadowReactBridge {
        @Implementation
        protected static void staticInit() {
        }
    }

    /** Fabric's native library load, which FabricUIManager's class initializer runs. */
    @Implements(className = "com.facebook.react.fabric.FabricSoLoader", isInAndroidSdk = false)
    public static class ShadowFabricSoLoader {
        @Implementation
        protected static void staticInit() {
        }
    }

    /** A map's entries, in insertion order. */
    @Implements(value = NativeMap.class, isInAndroidSdk = false)
    public static class ShadowNativeMap {
        final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        @Override
        public String toString() {
            // Gives Java's map format here, not the JSON text that the native toString returns.
            return values.toString();
        }
    }

    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap extends ShadowNativeMap {
        @Implementation
        protected String[] importKeys() {
            return values.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return values.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            return typesOf(values.values());
        }
    }

    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @Implementation
        protected void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        @Implementation
        protected void putDouble(String key, double value) {
            values.put(key, value);
        }

        @Implementation
        protected void putInt(String key, int value) {
            values.put(key, (double) value);
        }

        @Implementation
        protected void putLong(String key, long value) {
            values.put(key, value);
        }

        @Implementation
        protected void putNull(String key) {
            values.put(key, null);
        }

        @Implementation
        protected void putString(String key, String value) {
            values.put(key, value);
        }

        @Implementation
        protected void putNativeMap(String key, ReadableNativeMap value) {
            values.put(key, value);
        }

        @Implementation
        protected void putNativeArray(String key, ReadableNativeArray value) {
            values.put(key, value);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            values.putAll(((ShadowNativeMap) Shadow.extract(source)).values);
        }
    }

    /** An array's items, in order. */
    @Implements(value = NativeArray.class, isInAndroidSdk = false)
    public static class ShadowNativeArray {
        final List<Object> items = new ArrayList<>();

        @Implementation
        @Override
        public String toString() {
            // Gives Java's list format here, not the JSON text that the native toString returns.
            return items.toString();
        }
    }

    @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeArray extends ShadowNativeArray {
        @Implementation
        protected Object[] importArray() {
            return items.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            return typesOf(items);
        }
    }

    @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        @Implementation
        protected void pushNull() {
            items.add(null);
        }

        @Implementation
        protected void pushBoolean(boolean value) {
            items.add(value);
        }

        @Implementation
        protected void pushDouble(double value) {
            items.add(value);
        }

        @Implementation
        protected void pushInt(int value) {
            items.add((double) value);
        }

        @Implementation
        protected void pushLong(long value) {
            items.add(value);
        }

        @Implementation
        protected void pushString(String value) {
            items.add(value);
        }

        @Implementation
        protected void pushNativeArray(ReadableNativeArray value) {
            items.add(value);
        }

        @Implementation
        protected void pushNativeMap(ReadableNativeMap value) {
            items.add(value);
        }
    }
}
