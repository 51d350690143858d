/*
 * Adapts an android.database.sqlite.SQLiteDatabase to Cloudant's SQLDatabase. execSQL and rawQuery
 * rethrow Android's SQLException as java.sql.SQLException, while update, delete and insert let
 * Android's exceptions pass. Cloudant ContentValues are copied into Android ContentValues
 * according to each value's type, and query results are wrapped in a Cursor that forwards each
 * call. The database is opened at construction, so open() does nothing.
 */
package com.cloudant.sync.internal.sqlite.android;

import android.database.sqlite.SQLiteDatabase;

import com.cloudant.sync.internal.android.ContentValues;
import com.cloudant.sync.internal.sqlite.Cursor;
import com.cloudant.sync.internal.sqlite.SQLDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

/**
 * Stand-in for the SQLite backend of cloudant-sync-datastore-android (not served): Cloudant core
 * 2.0.0 loads this class by reflection on Android and calls {@code open(File)}; every method
 * delegates to android.database.sqlite. Conflict and field type constants equal Android's.
 */
public class AndroidSQLite extends SQLDatabase {

    private final SQLiteDatabase database;

    protected AndroidSQLite(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * A null file opens an in-memory database (Cloudant's FTS check).
     */
    public static AndroidSQLite open(File path) {
        return new AndroidSQLite(openDatabase(path));
    }

    protected static SQLiteDatabase openDatabase(File path) {
        return path == null ? SQLiteDatabase.create(null) : SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        try {
            database.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void compactDatabase() {
        database.execSQL("VACUUM");
    }

    @Override
    public int getVersion() {
        return database.getVersion();
    }

    /**
     * The database is opened by open(File).
     */
    @Override
    public void open() {
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public boolean isOpen() {
        return database.isOpen();
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, toAndroid(values), whereClause, whereArgs);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) throws SQLException {
        try {
            return new AndroidSQLiteCursor(database.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    @Override
    public long insert(String table, ContentValues values) {
        return database.insert(table, null, toAndroid(values));
    }

    @Override
    public long insertWithOnConflict(String table, ContentValues initialValues, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, null, toAndroid(initialValues), conflictAlgorithm);
    }

    private static android.content.ContentValues toAndroid(ContentValues values) {
        android.content.ContentValues androidValues = new android.content.ContentValues(values.size());
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                androidValues.putNull(key);
            } else if (value instanceof byte[]) {
                androidValues.put(key, (byte[]) value);
            } else if (value instanceof Double || value instanceof Float) {
                androidValues.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                androidValues.put(key, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                androidValues.put(key, (Boolean) value);
            } else {
                androidValues.put(key, value.toString());
            }
        }
        return androidValues;
    }

    private static class AndroidSQLiteCursor implements Cursor {
        private final android.database.Cursor cursor;

        AndroidSQLiteCursor(android.database.Cursor cursor) {
            this.cursor = cursor;
        }

        @Override public int getCount() { return cursor.getCount(); }
        @Override public int getColumnCount() { return cursor.getColumnCount(); }
        @Override public int columnType(int index) { return cursor.getType(index); }
        @Override public String columnName(int index) { return cursor.getColumnName(index); }
        @Override public boolean moveToFirst() { return cursor.moveToFirst(); }
        @Override public String getString(int index) { return cursor.getString(index); }
        @Override public int getInt(int index) { return cursor.getInt(index); }
        @Override public long getLong(int index) { return cursor.getLong(index); }
        @Override public float getFloat(int index) { return cursor.getFloat(index); }
        @Override public byte[] getBlob(int index) { return cursor.getBlob(index); }
        @Override public boolean isAfterLast() { return cursor.isAfterLast(); }
        @Override public boolean moveToNext() { return cursor.moveToNext(); }
        @Override public void close() { cursor.close(); }
        @Override public int getColumnIndex(String columnName) { return cursor.getColumnIndex(columnName); }
        @Override public int getColumnIndexOrThrow(String columnName) { return cursor.getColumnIndexOrThrow(columnName); }
    }
}
