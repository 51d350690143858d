package de.pelrivo.webapp.library.datasources;

import android.content.Context;

/**
 * Names and maintenance of the local document stores.
 */
public interface DatabaseConfig {

    String getLocalDataStoreName();

    String getDataFilesStoreName();

    String getImagesStoreName();

    String getFileStoreCopyDBName();

    /**
     * @return true if the app may start before the first sync of the image store has completed
     */
    boolean canSkipImageDbFirstSync();

    /**
     * Replaces the copy of the file store with the current file store.
     */
    void refreshFileStoreDBCopy(Context context);

    /**
     * Deletes the stores that are no longer used.
     */
    void deleteOldDatabases(Context context);
}
