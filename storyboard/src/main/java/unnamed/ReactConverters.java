/*
 * Converts between React Native bridge data and plain Java collections. toList and toMap call each
 * other so that arrays and maps nested to any depth become ArrayList and HashMap trees.
 * toReadableMap works in the opposite direction but converts only one level: scalar values keep
 * their type, and anything else becomes its toString text.
 */
package unnamed;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ReactConverters {

    /**
     * Recursively converts a {@link ReadableArray} and its nested objects
     * into a {@link Collection}. If there is an object that cannot be
     * converted, this method will throw an {@link IllegalArgumentException}.
     */
    public static Collection toList(ReadableArray readableArray) {
        // Elements keep their array order and are converted by their bridge type.
        List<Object> listObjects = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null: {
                    // A bridge null becomes the four-letter string "null", not a Java null, so
                    // consumers see text.
                    listObjects.add("null");
                    break;
                }
                case Boolean: {
                    listObjects.add(readableArray.getBoolean(i));
                    break;
                }
                case Number: {
                    // Every bridge number becomes a Double, so an integer 3 is returned as 3.0.
                    listObjects.add(readableArray.getDouble(i));
                    break;
                }
                case String: {
                    listObjects.add(readableArray.getString(i));
                    break;
                }
                case Array: {
                    // Nested arrays and maps recurse, so the depth of the result matches the
                    // input.
                    listObjects.add(toList(readableArray.getArray(i)));
                    break;
                }
                case Map: {
                    listObjects.add(toMap(readableArray.getMap(i)));
                    break;
                }
                default:
                    throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
            }
        }
        return listObjects;
    }

    /**
     * Recursively converts a {@link ReadableMap} and its nested objects into
     * a {@link HashMap}. If there is an object that cannot be converted,
     * this method will throw an {@link IllegalArgumentException}.
     */
    public static Map toMap(ReadableMap readableMap) {
        // Keys come from the bridge iterator, so each key is inserted once and iteration order is
        // not kept.
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        Map<String, Object> hashMap = new HashMap<>();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null: {
                    // Nulls map to the string "null" here as well, matching toList.
                    hashMap.put(key, "null");
                    break;
                }
                case Boolean: {
                    hashMap.put(key, readableMap.getBoolean(key));
                    break;
                }
                case Number: {
                    hashMap.put(key, readableMap.getDouble(key));
                    break;
                }
                case String: {
                    hashMap.put(key, readableMap.getString(key));
                    break;
                }
                case Array: {
                    hashMap.put(key, toList(readableMap.getArray(key)));
                    break;
                }
                case Map: {
                    hashMap.put(key, toMap(readableMap.getMap(key)));
                    break;
                }
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }
        }
        return hashMap;
    }

    public static ReadableMap toReadableMap(Map map) {
        // Keys must be Strings or the cast throws ClassCastException; nested maps and lists are
        // not recursed into and end up as their toString text.
        WritableMap writableMap = new WritableNativeMap();
        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            String key = (String) pair.getKey();
            Object value = pair.getValue();
            if (value instanceof Boolean) {
                writableMap.putBoolean(key, (boolean) value);
            } else if (value instanceof Double) {
                writableMap.putDouble(key, (double) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (int) value);
            } else if (value instanceof Number) {
                writableMap.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof  String) {
                writableMap.putString(key, (String) value);
            } else if (value instanceof Object){
                writableMap.putString(key, value.toString());
            }
        }
        return writableMap;
    }
}
