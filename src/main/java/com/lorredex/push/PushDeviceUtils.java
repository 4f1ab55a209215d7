/*
 * Static helpers around the library's private preference file and JSON conversion. Payload values
 * are read from and written to that file as raw strings. wrapForJson recursively turns
 * collections, arrays, maps and bundles into JSONArray or JSONObject trees, and jsonObjectToMap
 * flattens one JSON level into a map.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushDeviceUtils {

    /** The library's own preference file; AdpPushClient keeps its state in the second one. */
    static final String PREFERENCES = "PREFS1";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The string stored under key, as a Payload whose value is null when nothing is stored. */
    public static Payload readPayload(Context context, String key) {
        // A missing key gives a Payload holding null, never a null Payload, so callers must check
        // getValue.
        return Payload.create(getPreferences(context).getString(key, null));
    }

    static void writePayload(Context context, String key, Payload payload) {
        // payload itself must not be null. A Payload holding null stores null, which
        // SharedPreferences treats as removing the key.
        getPreferences(context).edit().putString(key, payload.getValue()).apply();
    }

    /** The object's top-level entries, in the order its keys iterate. */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
        // The result is a HashMap, so its own iteration order follows hashing, not the JSON key
        // order.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays stay as JSONObject and JSONArray, and JSON null stays as
            // JSONObject.NULL.
            map.put(key, json.get(key));
        }
        return map;
    }

    /**
     * A value JSONObject can hold: null becomes JSONObject.NULL, collections and arrays become
     * JSONArray, maps and bundles become JSONObject, and anything else that is not a JSON
     * primitive becomes its string.
     */
    public static Object wrapForJson(Object o) {
        if (o == null) return JSONObject.NULL;
        // Values that are already JSON pass through unchanged, which stops the recursion.
        if (o instanceof JSONArray || o instanceof JSONObject || o == JSONObject.NULL) return o;
        try {
            if (o instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) o) array.put(wrapForJson(item));
                return array;
            }
            // Reflection covers primitive arrays too. For example, int[]{1,2} becomes the
            // JSONArray [1,2].
            if (o.getClass().isArray()) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < Array.getLength(o); i++) array.put(wrapForJson(Array.get(o, i)));
                return array;
            }
            if (o instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                    object.put(String.valueOf(e.getKey()), wrapForJson(e.getValue()));
                return object;
            }
            if (o instanceof Bundle) {
                Bundle bundle = (Bundle) o;
                JSONObject object = new JSONObject();
                for (String key : bundle.keySet()) object.put(key, wrapForJson(bundle.get(key)));
                return object;
            }
        } catch (JSONException e) {
            return o.toString();
        }
        // Booleans, numbers and strings are kept as they are. Everything else, for example a
        // Character, becomes its toString.
        return o instanceof Boolean || o instanceof Number || o instanceof String ? o : o.toString();
    }
}
