/*
 * Converts between org.json objects and plain Java collections. parseJson builds HashMaps and
 * ArrayLists through toMap and toValue, which recurse through objects and arrays, and fromJson
 * then runs normalize, which walks the result in place and narrows Long to Integer. The put and
 * toJson helpers go the other way and drop any value org.json rejects instead of failing.
 * rectToJson and toJsonValue give rects and colours their JSON shape.
 */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON text into plain maps and lists.
 */
public abstract class JsonUtils {

    /** A mutable map of the JSON object; nested objects become maps, arrays lists, null null. */
    public static Map<String, Object> parseJson(String json) throws JSONException {
        // new JSONObject throws JSONException when the text is not a JSON object, so this never
        // returns null.
        return toMap(new JSONObject(json));
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    public static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through as
        // org.json gave them.
        return value == JSONObject.NULL ? null : value;
    }

    /** Puts value under key; a value that JSON can't hold (NaN, infinity) is left out. */
    public static void putValue(JSONObject json, String key, Object value) {
        try {
            // org.json rejects NaN and infinite numbers with JSONException, and putting a null
            // value removes the key.
            json.put(key, value);
        } catch (JSONException e) {
            // left out, as documented
        }
    }

    /**
     * Makes whole numbers that fit an int Integer, in place and at every depth, so that they read
     * alike whatever type the parser gave them.
     */
    public static void normalize(Map map) {
        for (Object entry : map.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            // setValue replaces values inside the map, and nested maps and lists are changed in
            // place too, so every level must be mutable (the HashMaps and ArrayLists made by toMap
            // are).
            e.setValue(normalizeValue(e.getValue()));
        }
    }

    public static Object normalizeValue(Object value) {
        if (value instanceof Map) {
            normalize((Map) value);
        } else if (value instanceof List) {
            List list = (List) value;
            for (int i = 0; i < list.size(); i++) {
                list.set(i, normalizeValue(list.get(i)));
            }
        } else if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    /** Puts the text unless it is null or empty. */
    public static void putString(JSONObject json, String key, String value) {
        if (value != null && !value.isEmpty()) {
            putValue(json, key, value);
        }
    }

    /** A colour as "#AARRGGBB", or null. */
    public static String toJsonValue(Integer color) {
        // %08X pads to eight hex digits with alpha first, so 0xFF00FF00 gives "#FF00FF00" and 255
        // gives "#000000FF".
        return color == null ? null : String.format("#%08X", color);
    }

    /** A rect as {"x", "y", "w", "h"}, or null. */
    public static JSONObject rectToJson(Rect rect) {
        if (rect == null) {
            return null;
        }
        JSONObject json = new SafeJsonObject();
        // A rect from (10, 20) to (110, 70) gives x 10, y 20, w 100 and h 50.
        putValue(json, "x", rect.left);
        putValue(json, "y", rect.top);
        putValue(json, "w", rect.width());
        putValue(json, "h", rect.height());
        return json;
    }

    /** A JSON array of the items; rects become rect objects. */
    public static String toJson(Collection items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item instanceof Rect ? rectToJson((Rect) item) : item);
        }
        return array.toString();
    }

    /** The value's text, or "null". */
    public static String toDisplayString(Object value) {
        return String.valueOf(value);
    }

    /** The map as a JSON object text, without the keys in excludedKeys. */
    public static String toJson(Map map, Collection excludedKeys) {
        JSONObject object = new JSONObject();
        for (Object entry : map.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            // The excluded keys are matched against the original key object, before it is turned
            // into a string.
            if (!excludedKeys.contains(e.getKey())) {
                try {
                    // JSONObject.wrap gives collections, maps and arrays their JSON forms; because
                    // keys go through String.valueOf, the keys 1 and "1" collide and one
                    // overwrites the other.
                    object.put(String.valueOf(e.getKey()), JSONObject.wrap(e.getValue()));
                } catch (JSONException ignored) {
                    // a non-finite number has no JSON form and is left out
                }
            }
        }
        return object.toString();
    }

    /** The map of a JSON object text, with whole numbers that fit an int as Integer. */
    public static Map<String, Object> fromJson(String json) throws JSONException {
        Map<String, Object> map = parseJson(json);
        // Normalizing makes numbers compare alike, so a whole number that org.json parsed as a
        // Long comes back as an Integer.
        normalize(map);
        return map;
    }

    /** A deep copy of the object; null for null. */
    public static JSONObject copy(JSONObject object) {
        if (object == null) {
            return null;
        }
        try {
            // Copies by serializing and reparsing, so nested objects and arrays are new instances;
            // the text came from a JSONObject, so a reparse failure is treated as a state error.
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
