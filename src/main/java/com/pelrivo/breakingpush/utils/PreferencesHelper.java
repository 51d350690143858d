/*
 * Wraps one private SharedPreferences file and adds JSON encoding, so maps and lists of strings or
 * integers fit into single string entries. Every write goes through edit().apply(). Reads that
 * find no entry, or JSON that cannot be parsed, log where relevant and yield an empty collection
 * instead of null. The integer-list updates read the whole entry, change it and rewrite it.
 */
package com.pelrivo.breakingpush.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Access to the library's preferences file "breaking_push". Maps and lists are stored as JSON
 * strings. Every getter returns a new object, so callers may change it freely.
 */
public class PreferencesHelper {

    private static final String TAG = "PreferencesHelper";
    private static final String PREFERENCES_NAME = "breaking_push";

    private final SharedPreferences preferences;

    private PreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new helper, but getSharedPreferences returns the same underlying object
     * for a given name within a process, so all helpers share state.
     */
    public static PreferencesHelper with(Context context) {
        return new PreferencesHelper(context);
    }

    /**
     * @return the stored value, null if absent
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * @return the stored map, an empty map if absent; never null
     */
    public Map<String, String> getStringMap(String key) {
        Map<String, String> map = new HashMap<>();
        String json = getString(key);
        if (json == null) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // JSON null becomes a Java null value, and non-string values become text, e.g.
                // {"a":1} yields "a" -> "1". On malformed JSON the constructor throws before any
                // entry is added, so the map comes back empty.
                map.put(k, object.isNull(k) ? null : object.getString(k));
            }
        } catch (JSONException e) {
            PushLog.e(TAG, "getStringMap - can not read " + key + ": " + e.getMessage());
        }
        return map;
    }

    public void putStringMap(String key, Map<String, String> map) {
        putString(key, new JSONObject(map).toString());
    }

    /**
     * @return the stored list, an empty list if absent; never null
     */
    public List<String> getListString(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = getArray(key);
        for (int i = 0; i < array.length(); i++) {
            // optString does not throw, so elements that are not strings come back in their text
            // form.
            list.add(array.optString(i));
        }
        return list;
    }

    public void putListString(String key, List<String> list) {
        putString(key, new JSONArray(list).toString());
    }

    /**
     * @return a new copy of the stored list, an empty list if absent; never null
     */
    public List<Integer> getListInt(String key) {
        List<Integer> list = new ArrayList<>();
        JSONArray array = getArray(key);
        for (int i = 0; i < array.length(); i++) {
            // optInt yields 0 for elements that are not numbers, e.g. ["x",5] reads as [0,5].
            list.add(array.optInt(i));
        }
        return list;
    }

    public void addToListInt(String key, int value) {
        List<Integer> list = getListInt(key);
        // Keeps the list free of duplicates: adding 3 to [1,3] leaves both the list and the stored
        // entry untouched, while adding 4 writes [1,3,4].
        if (!list.contains(value)) {
            list.add(value);
            putString(key, new JSONArray(list).toString());
        }
    }

    public void removeFromListInt(String key, int value) {
        List<Integer> list = getListInt(key);
        // Integer.valueOf makes remove take the element, not the index. remove(3) on [1,3] would
        // use index 3 and throw, while remove(Integer.valueOf(3)) leaves [1]. Only the first match
        // is removed, and nothing is written when the value is absent.
        if (list.remove(Integer.valueOf(value))) {
            putString(key, new JSONArray(list).toString());
        }
    }

    private JSONArray getArray(String key) {
        String json = getString(key);
        if (json != null) {
            try {
                return new JSONArray(json);
            } catch (JSONException e) {
                PushLog.e(TAG, "can not read list " + key + ": " + e.getMessage());
            }
        }
        // Absent and malformed entries both read as an empty array, so the list getters need no
        // null checks.
        return new JSONArray();
    }
}
