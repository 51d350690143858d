/*
 * Stands in for the images part of the media store when the gallery answers in AppRun.answer. add
 * registers this provider under the media store authority, keeps the file and returns a content
 * URI whose id is the file's list index. query turns that id back into a one-row cursor holding
 * the file's path. Inserts, deletes and updates change nothing.
 */
package de.pelrivo.webapp.library.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery's media store, which Robolectric lacks: an image row for each file the gallery
 * hands out, whose _data is the file.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final List<File> files = new ArrayList<>();

    /**
     * The file's media store entry, as the gallery hands it.
     */
    static Uri add(File file) {
        // Set up again on every add, so the provider is in place in any test that hands out a
        // gallery file.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        files.add(file);
        // Ids are list indexes: the first file added gets id 0, the second id 1.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        // Projection and selection are ignored. For example, a URI ending in /1 gives the second
        // file's path, and an id never handed out throws from List.get.
        cursor.addRow(new Object[]{files.get((int) ContentUris.parseId(uri)).getAbsolutePath()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every entry reads as JPEG, whatever the file holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
