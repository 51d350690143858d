/*
 * Supplies the store folder names, hands the copy refresh to DocumentStoreManager, and removes old
 * folders from the store directory.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

import de.pelrivo.webapp.library.utils.FileUtils;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Store names from DataStoreSettings, the file store copy "data_files_copy".
 */
public class KonsoleDatabaseConfig implements DatabaseConfig {

    /**
     * Fixed here, unlike the three names taken from DataStoreSettings.
     */
    private static final String FILE_STORE_COPY_NAME = "data_files_copy";

    @Override
    public String getLocalDataStoreName() {
        return DataStoreSettings.getLocalDataFolderName(this);
    }

    @Override
    public String getDataFilesStoreName() {
        return DataStoreSettings.getDataFolderName(this);
    }

    @Override
    public String getImagesStoreName() {
        return DataStoreSettings.getImagesFolderName(this);
    }

    @Override
    public String getFileStoreCopyDBName() {
        return FILE_STORE_COPY_NAME;
    }

    @Override
    public boolean canSkipImageDbFirstSync() {
        // false: the app waits for the image store's first sync before it starts.
        return false;
    }

    @Override
    public void refreshFileStoreDBCopy(Context context) {
        // The manager closes the copy it holds open before the folder is replaced
        DocumentStoreManager.refreshFileStoreCopy(context);
    }

    @Override
    public void deleteOldDatabases(Context context) {
        // The four names still in use. Any other folder in the store directory is old; for
        // example, a folder "data_v1" next to these would be deleted.
        List<String> current = Arrays.asList(getLocalDataStoreName(), getDataFilesStoreName(),
                getImagesStoreName(), getFileStoreCopyDBName());
        File[] stores = Utils.getCloudantStoreFile(context).listFiles();
        // listFiles returns null when the directory is missing or cannot be read; then nothing is
        // deleted.
        if (stores == null) {
            return;
        }
        for (File store : stores) {
            // Plain files are left alone; only folders are deleted.
            if (store.isDirectory() && !current.contains(store.getName())) {
                FileUtils.deleteSyncDB(context, store.getName());
            }
        }
    }
}
