package de.pelrivo.webapp.library.utils;

import android.content.Context;

import com.cloudant.sync.documentstore.DocumentStore;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileUtils {
    /**
     * Replaces targetDB with a full directory copy of sourceDB. The target is deleted first so no
     * stale files remain. Copy errors are only printed, leaving the target absent or partial.
     */
    public static void copySyncDB(Context context, String sourceDB, String targetDB) {
        File syncStore = Utils.getCloudantStoreFile(context);
        File sourceDirectory = new File(syncStore, sourceDB);

        // Delete the target store before copying into it
        deleteSyncDB(context, targetDB);

        // Create a copy in destinationDirectory
        File destinationDirectory = new File(syncStore, targetDB);
        try {
            // FileUtils is from Apache Commons IO
            org.apache.commons.io.FileUtils.copyDirectory(sourceDirectory, destinationDirectory);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Make a file name safe for Android use
     * <p>
     * Disallow anything outside a very small set of known-good characters.
     */
    public static String createValidFileName(String name) {
        String validName = name;
        // Percent-escapes are decoded before filtering, e.g. "my%20song.mp3" becomes "my song.mp3"
        // and then "my_song_mp3". The dot is replaced too. If decoding fails, the raw name is
        // filtered.
        try {
            validName = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        validName = validName.replaceAll("[^a-zA-Z0-9\\-]", "_");
        return validName;
    }

    public static void deleteSyncDB(Context context, String dbName) {
        File syncStore = Utils.getCloudantStoreFile(context);
        try {
            // Any exception while opening or deleting the store is only printed.
            DocumentStore ds =
                    DocumentStore.getInstance(new File(syncStore, dbName));
            if (ds != null)
                ds.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
