/*
 * Supplies fixed storage settings for a DatabaseConfig. Every getter ignores its argument and
 * returns a constant folder name, flag or null. The prepare, reset and setup hooks are empty, so
 * every config gets the same layout and calling them in any order changes nothing.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

public final class DataStoreSettings {

    public static boolean isEnabled(DatabaseConfig databaseConfig) {
        return true;
    }

    public static String getDataFolderName(DatabaseConfig databaseConfig) {
        /* configure datastore folder name*/
        return "data_files";
    }

    public static String getLocalDataFolderName(DatabaseConfig databaseConfig) {
        /* configure datastore folder name for local document store*/
        return "local_data";
    }

    public static boolean isLegacyStorage(DatabaseConfig databaseConfig) {
        return false;
    }

    public static String getImagesFolderName(DatabaseConfig databaseConfig) {
        /* configure datastore assets folder name*/
        return "images";
    }

    /**
     * Returns null for every config, so callers never receive a fallback path from here.
     */
    public static String getFallbackPath(DatabaseConfig databaseConfig) {
        return null;
    }

    public static void prepare(DatabaseConfig databaseConfig, Context context) {

    }

    public static void reset(DatabaseConfig databaseConfig) {

    }

    public static void setup(DatabaseConfig databaseConfig, Context context) {

    }
}
