package com.cloudant.sync.internal.sqlite.sqlite4java;

import com.cloudant.sync.internal.sqlite.android.AndroidSQLite;

import java.io.File;

/**
 * Stand-in for the Java SE SQLite backend of cloudant-sync-datastore-javase (not served): Cloudant
 * core 2.0.0 loads this class by reflection off Android (Robolectric on the JVM); it runs on
 * android.database.sqlite as AndroidSQLite does.
 */
public class SQLiteWrapper extends AndroidSQLite {

    private SQLiteWrapper(File path) {
        super(openDatabase(path));
    }

    public static SQLiteWrapper open(File path) {
        return new SQLiteWrapper(path);
    }
}
