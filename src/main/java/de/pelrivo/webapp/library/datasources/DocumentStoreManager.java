package de.pelrivo.webapp.library.datasources;

import android.content.Context;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.FileUtils;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the app's document stores: the synced file and image stores, the local store and the
 * copy of the file store the web view reads while the file store is pulled. init, cancelSync,
 * cleanUp and the copy methods run on the main thread; the fields are also read on the web
 * view's and the replicators' threads.
 */
public class DocumentStoreManager {

    private static volatile GeneralHandler generalHandler;
    private static volatile SyncDocumentStore fileDataStore;
    private static volatile SyncDocumentStore imageDataStore;
    private static volatile SyncDocumentStore fileDataStoreCopy;
    private static volatile LocalDocumentStore localDataStore;
    private static volatile AppBaseConfig appBaseConfig = new AppBaseConfig();

    /**
     * Opens the stores not open yet. The handler, which may be null, receives the web view
     * reload message.
     */
    public static void init(Context context, GeneralHandler handler) {
        generalHandler = handler;
        File storeDir = Utils.getCloudantStoreFile(context);
        if (fileDataStore == null) {
            fileDataStore = new SyncDocumentStore(Application.getResourceHelper().getDataSyncURL(),
                    Constants.DATA_FILES_STORE_NAME, storeDir, null);
            // Whoever started the pull, its files reach the copy before the page hears of them
            // (the state is delivered on the main looper ahead of the page's dataChanged call).
            Context appContext = context.getApplicationContext();
            fileDataStore.getState().observeForever(state -> {
                if (state == SyncDocumentStore.State.SYNCHRONIZED) refreshFileStoreCopy(appContext);
            });
        }
        if (imageDataStore == null) {
            imageDataStore = new SyncDocumentStore(Application.getResourceHelper().getImageSyncURL(),
                    Constants.IMAGES_STORE_NAME, storeDir, null);
        }
        if (localDataStore == null) {
            localDataStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeDir);
        }
        if (fileDataStoreCopy == null && new File(storeDir, Constants.DATA_FILES_STORE_NAME_COPY).exists()) {
            fileDataStoreCopy = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME_COPY, storeDir);
        }
        loadBaseConfigDocument();
    }

    public static SyncDocumentStore getFileDataStoreWithoutCopy() {
        return fileDataStore;
    }

    public static SyncDocumentStore getImageDataStore() {
        return imageDataStore;
    }

    /**
     * The copy if there is one, else the synced file store.
     */
    public static SyncDocumentStore getFileDataStore() {
        SyncDocumentStore copy = fileDataStoreCopy;
        return copy != null ? copy : fileDataStore;
    }

    public static LocalDocumentStore getLocalDataStore() {
        return localDataStore;
    }

    public static AppBaseConfig getAppBaseConfig() {
        return appBaseConfig;
    }

    public static boolean isAvailable() {
        SyncDocumentStore files = fileDataStore;
        SyncDocumentStore images = imageDataStore;
        return files != null && images != null && files.isAvailable() && images.isAvailable();
    }

    public static void syncNow() {
        SyncDocumentStore files = fileDataStore;
        SyncDocumentStore images = imageDataStore;
        if (files != null) files.synchronizeData();
        if (images != null) images.synchronizeData();
    }

    public static void cancelSync() {
        SyncDocumentStore files = fileDataStore;
        SyncDocumentStore images = imageDataStore;
        if (files != null) files.cancelSynchronize();
        if (images != null) images.cancelSynchronize();
    }

    /**
     * Closes every store; init opens them again.
     */
    public static void cleanUp() {
        SyncDocumentStore[] stores = {fileDataStore, imageDataStore, localDataStore, fileDataStoreCopy};
        fileDataStore = null;
        imageDataStore = null;
        localDataStore = null;
        fileDataStoreCopy = null;
        for (SyncDocumentStore store : stores) {
            if (store != null) store.clear();
        }
    }

    /**
     * Replaces the copy with a fresh copy of the file store's folder and opens it.
     */
    public static void refreshFileStoreCopy(Context context) {
        nullifyFileStoreCopy();
        FileUtils.copySyncDB(context, Constants.DATA_FILES_STORE_NAME, Constants.DATA_FILES_STORE_NAME_COPY);
        fileDataStoreCopy = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME_COPY,
                Utils.getCloudantStoreFile(context));
    }

    public static void nullifyFileStoreCopy() {
        SyncDocumentStore copy = fileDataStoreCopy;
        fileDataStoreCopy = null;
        if (copy != null) copy.clear();
    }

    public static void sendWebViewReloadMessage() {
        GeneralHandler handler = generalHandler;
        if (handler != null) handler.sendEmptyMessage(Constants.ACTION_RELOAD_WEBVIEW);
    }

    /**
     * Reads altImgUrl from the first "config" document of the file store.
     */
    public static void loadBaseConfigDocument() {
        SyncDocumentStore files = fileDataStore;
        if (files == null || !files.isAvailable()) return;
        Map<String, Object> selector = new HashMap<>();
        selector.put("typ", "config");
        List<Map<String, Object>> configs = files.queryDataAndReturnList(selector);
        AppBaseConfig config = new AppBaseConfig();
        if (configs != null && configs.get(0).get("altImgUrl") instanceof String) {
            config.altImgUrl = (String) configs.get(0).get("altImgUrl");
        }
        appBaseConfig = config;
    }

    /**
     * In seconds; 0 before the file store's first pull.
     */
    public static long getLastSuccessfullSyncTS() {
        SyncDocumentStore files = fileDataStore;
        return files != null ? files.getLastSyncTS() : 0;
    }
}
