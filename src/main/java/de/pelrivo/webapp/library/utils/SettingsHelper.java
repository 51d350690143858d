package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to simplify interaction with the settings.
 */

public class SettingsHelper {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Add a key-value pair to a settings value that is used to store a list of values for a key.
     *
     * @param context  The context.
     * @param key      The key of the list setting.
     * @param addValue The value to add.
     * @return True if the value has been added, false if it already existed.
     */
    public static boolean add(Context context, String key, String addValue) {
        // we store our list with # from here on
        String list = getPreferences(context).getString(key, "");
        // Lists are stored as one string in which each value is wrapped in '#'. Example: empty
        // plus "a" gives "#a#", and adding "b" then gives "#a#b#". Values must not contain '#', or
        // the matching breaks.
        if (!list.contains("#" + addValue + "#")) {
            if (StringUtils.isEmpty(list)) {
                list += "#";
            }
            String res = list + addValue + "#";
            SettingsHelper.set(context, key, res);
            return true;
        }
        return false;
    }

    /**
     * Find out if a given value is in a settings value that is a list.
     *
     * @param context The context.
     * @param setting The setting to check if it contains the value.
     * @param value   The value to look for.
     * @return True if found, false if not contained in the list.
     */
    public static boolean contains(Context context, String setting, String value) {
        // Uses the same "#value#" matching as add. An absent key reads as empty and returns false.
        String list = getPreferences(context).getString(setting, "");
        // check if the value is in the list
        return list.contains("#" + value + "#");
    }

    /**
     * Delete the key & its value.
     *
     * @param context The context.
     * @param name    The key name.
     */
    public static void delete(Context context, String name) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(name);
        editor.apply();
    }

    /**
     * Get a boolean from the settings.
     *
     * @param context Used to get the settings because they're named with the context package
     *                name.
     * @param key     Get the boolean value of this key from the settings.
     * @return Either the stored boolean value or the default value.
     */
    public static boolean getBoolean(Context context, String key) {
        // Defaults to false, so an absent key and a stored false look the same. Use
        // contains(context, key) to tell them apart.
        return getPreferences(context).getBoolean(key, false);
    }

    /**
     * Get an integer from the settings.
     *
     * @param context Used to get the settings because they're named with the context package
     *                name.
     * @param key     Get the integer value of this key from the settings.
     * @return Either the stored integer value or the default value.
     */
    public static int getInteger(Context context, String key) {
        // Defaults to -1, so an absent key and a stored -1 look the same.
        return getPreferences(context).getInt(key, -1);
    }

    /**
     * Get a long from the settings.
     *
     * @param context Used to get the settings because they're named with the context package
     *                name.
     * @param key     Get the long value of this key from the settings.
     * @return Either the stored long value or the default value.
     */
    public static long getLong(Context context, String key) {
        // Defaults to -1L, so an absent key and a stored -1L look the same.
        return getPreferences(context).getLong(key, -1L);
    }

    /**
     * Get a string from the settings.
     *
     * @param context Used to get the settings because they're named with the context package
     *                name.
     * @param key     Get the string value of this key from the settings.
     * @return Either the stored string value or the default value.
     */
    public static String getString(Context context, String key) {
        // Returns null when the key is absent.
        return getPreferences(context).getString(key, null);
    }

    /**
     * Delete the value in the provided key from a list.
     *
     * @param context The context.
     * @param key     The key of the list setting.
     * @param value   The value to remove.
     * @return True if removed, false if value was not contained.
     */
    public static boolean remove(Context context, String key, String value) {
        String list = getPreferences(context).getString(key, "");
        if (list.contains("#" + value + "#")) {
            // Example: removing "a" from "#a#b#" gives "#b#". Removing the last value leaves "#",
            // which add and contains still handle.
            list = list.replace("#" + value + "#", "#");
            SettingsHelper.set(context, key, list);
            return true;
        }
        return false;
    }

    /**
     * Set a string in the settings.
     *
     * @param context The context.
     * @param key     The key to set.
     * @param val     The new value.
     * @return The old saved value.
     */
    public static String set(Context context, String key, String val) {
        // The old value is read before the write. apply updates memory at once and writes to disk
        // in the background, so later reads already see the new value. A key must keep a single
        // type, because reading it with another getter throws ClassCastException.
        String old = getString(context, key);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, val);
        editor.apply();
        return old;
    }

    /**
     * Unboxing a null defValue throws NullPointerException.
     */
    public static boolean getBoolean(Context context, String key, Boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static int getInteger(Context context, String key, Integer defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static boolean set(Context context, String key, boolean val) {
        // The returned old value is false when the key was unset.
        boolean old = getBoolean(context, key);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, val);
        editor.apply();
        return old;
    }

    public static int set(Context context, String key, int val) {
        // The returned old value is -1 when the key was unset.
        int old = SettingsHelper.getInteger(context, key);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, val);
        editor.apply();
        return old;
    }

    public static long set(Context context, String key, long val) {
        // The returned old value is -1L when the key was unset.
        long old = SettingsHelper.getLong(context, key);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(key, val);
        editor.apply();
        return old;
    }
}
