/*
 * Manages podcast episode downloads through the platform DownloadManager, keeping one
 * "local_downloads" record per episode in the local document store. downloadPodcastEpisode
 * enqueues a request and records its system download id, target path and status;
 * updatePendingDownloadsStatusInLocalDB later reconciles unfinished records with the statuses the
 * system reports; deletePodcastEpisode removes the file, the system download and the record. A
 * separate "autoDl" document per podcast stores a list of auto-download entries. Each of these
 * four operations returns without effect when the local store is null.
 */
package de.pelrivo.webapp.library.podcasts;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PodcastsManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PodcastsManager instance;

    public static PodcastsManager getInstance() {
        if (instance == null) {
            instance = new PodcastsManager();
        }
        return instance;
    }

    /**
     * Looks up the record whose k equals episodeId; downloadPodcastEpisode sets k to the episode
     * id joined with the podcast id, so callers must pass that combined key.
     */
    public void deletePodcastEpisode(Context context, String episodeId) {
        LocalDocumentStore dataStoreDb = DocumentStoreManager.getLocalDataStore();
        if (dataStoreDb == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("k", episodeId);
        params.put("typ", "local_downloads");

        Map<String, Object> existingDocuments = DocumentStoreManager.getLocalDataStore().queryData(params);
        if (existingDocuments == null || !existingDocuments.containsKey("data")) {
            return;
        }

        if (!(existingDocuments.get("data") instanceof List)) {
            return;
        }

        List<Map<String, Object>> downloads = (List<Map<String, Object>>) existingDocuments.get("data");
        if (downloads == null || downloads.size() <= 0) {
            return;
        }

        // Only the first matching record is used.
        Map<String, Object> downloadData = downloads.get(0);

        // Numbers in stored documents come back as Double, so the id is cast through double to
        // long, for example 42.0 becomes 42.
        final long downloadManagerId = (long) ((double) downloadData.get("downloadManagerId"));
        String filePath = (String) downloadData.get("filePath");

        // The file is deleted only when the path is non-empty and names an existing non-directory;
        // the result of delete is not checked.
        if (StringUtils.isNotEmpty(filePath)) {
            // Check if file exists and it is a file
            File file = new File(filePath);
            if (file.exists() && !file.isDirectory()) {
                // Delete file
                file.delete();
            }
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            // Removing the id from DownloadManager also stops the download if it is still running.
            downloadManager.remove(downloadManagerId);
        }

        // The record is removed last, by its own id field rather than by k.
        DocumentStoreManager.getLocalDataStore().deleteData((String) downloadData.get("id"));
    }

    public void downloadPodcastEpisode(Context context, Map<String, Object> episode) {
        LocalDocumentStore dataStore = DocumentStoreManager.getLocalDataStore();
        if (dataStore == null) {
            return;
        }

        // The key joins episode id and podcast id, for example "e12" and "p3" give "e12-p3"; it
        // becomes both the record's k and downloadID.
        final String downloadId = ((String) episode.get("id") + "-" + (String) episode.get("podcastId"));
        final String url = (String) episode.get("url");

        if (StringUtils.isEmpty(downloadId)) {
            return;
        }

        if (StringUtils.isEmpty(url)) {
            return;
        }

        List<Map<String, Object>> wlanOnlyConfigs;

        // Mobile networks are allowed only when the WLAN-only setting is off
        int downloadWlanOnlyResult = DownloadManager.Request.NETWORK_WIFI;
        wlanOnlyConfigs = dataStore.getConfig("cfgDownloadWlanOnly");
        if (wlanOnlyConfigs != null && wlanOnlyConfigs.size() > 0) {
            // A stored value below 1.0, such as 0.0, allows mobile networks as well; 1.0 or a
            // missing config keeps the request Wi-Fi only.
            double wlanOnly = (double) wlanOnlyConfigs.get(0).get("v");
            if (wlanOnly < 1.0) {
                downloadWlanOnlyResult = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
            }
        }

        // Create download request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setAllowedNetworkTypes(downloadWlanOnlyResult);

        // The folder is derived from the lowercased file name, and the same folder/file path is
        // given to the request and to destFile, so the stored filePath points where
        // DownloadManager writes.
        String fileName = Utils.generateFileNameFromUrl(url).toLowerCase();
        // Set folder for downloaded media
        String folderName = Utils.getFolderNameForFile(fileName);

        // Destination
        File destFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "/" + folderName + "/" + fileName);
        request.setDestinationInExternalFilesDir(context.getApplicationContext(),
                Environment.DIRECTORY_DOWNLOADS, folderName + "/" + fileName);

        String destinationFilePath = destFile.getAbsolutePath();

        String title = (String) episode.get("pTitle");
        if (episode.containsKey("nr")) {
            // The episode number is stored as a double and cast to int, so pTitle "Show" with nr
            // 5.0 gives "Show - 5".
            title = title + " - " + (int) ((double) episode.get("nr"));
        }
        request.setTitle(title);
        if (episode.containsKey("title")) {
            request.setDescription((String) episode.get("title"));
        }

        // Enqueue download
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // If the download service is unavailable nothing is enqueued, but the record is still
        // saved with downloadManagerId 0.
        long downloadManagerId = 0;
        if (downloadManager != null) {
            downloadManagerId = downloadManager.enqueue(request);
        }

        // Save metadata
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("downloadID", downloadId);
        metadata.put("url", url);
        metadata.put("title", title);

        metadata.put("typ", "local_downloads");
        metadata.put("mode", "auto");
        metadata.put("k", downloadId);
        metadata.put("filePath", destinationFilePath);
        metadata.put("downloadManagerId", downloadManagerId);
        // New records start as pending with status 0; the status update method later sets status
        // to 1 on success or -1 on failure.
        metadata.put("downloadStatus", DownloadManager.STATUS_PENDING);
        metadata.put("status", 0);

        // Without a custom id from the resource helper the record is inserted through
        // checkAndInsertData keyed on k; otherwise it is inserted under the custom id.
        if (StringUtils.isEmpty(Application.getResourceHelper().getCustomDownloadID(downloadId))) {
            dataStore.checkAndInsertData(JSONUtils.docBodyMapToJSON(metadata), "k", downloadId);
        } else {
            DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.docBodyMapToJSON(metadata), Application.getResourceHelper().getCustomDownloadID(downloadId));
        }
    }

    /**
     * Stores the list under the podcast id as document id, together with the current Unix
     * timestamp.
     */
    public void saveNewAutoDownloadsInfo(Context context, String podcastId, List<String> newAutoDownloadList) {
        LocalDocumentStore dataStore = DocumentStoreManager.getLocalDataStore();
        if (dataStore == null) {
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("id", podcastId);
        data.put("typ", "autoDl");
        data.put("ts", Utils.getUnixTimestamp());
        data.put("autoDl", newAutoDownloadList);
        dataStore.insertData(JSONUtils.mapToJSON(data), podcastId);
    }

    public void updatePendingDownloadsStatusInLocalDB(Context context) {
        LocalDocumentStore dataStore = DocumentStoreManager.getLocalDataStore();
        if (dataStore == null) {
            return;
        }

        // Query local downloads that have not finished successfully yet
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> typ = new HashMap<String, Object>();
        typ.put("$eq", "local_downloads");

        Map<String, Object> filterType = new HashMap<String, Object>();
        filterType.put("typ", typ);

        Map<String, Object> filterStatus = new HashMap<String, Object>();
        filterStatus.put("$lt", DownloadManager.STATUS_SUCCESSFUL);

        Map<String, Object> status = new HashMap<String, Object>();
        status.put("downloadStatus", filterStatus);

        List<Map<String, Object>> andList = new ArrayList<>();
        andList.add(filterType);
        andList.add(status);

        params.put("$and", andList);

        Map<String, Object> existingDocuments = dataStore.queryData(params);
        if (existingDocuments == null || !existingDocuments.containsKey("data")) {
            return;
        }

        if (!(existingDocuments.get("data") instanceof List)) {
            return;
        }

        List<Map<String, Object>> downloads = (List<Map<String, Object>>) existingDocuments.get("data");
        if (downloads == null || downloads.size() <= 0) {
            return;
        }

        // The first pass maps each system download id to its locally stored status and collects
        // the ids so the system is queried once for all of them.
        Map<Long, Integer> downloadIdLocalStatusList = new HashMap<>();

        long[] downloadIds = new long[downloads.size()];
        for (int i = 0; i < downloads.size(); i++) {
            long downloadId = (long) ((double) downloads.get(i).get("downloadManagerId"));
            int downloadStatus = (int) ((double) downloads.get(i).get("downloadStatus"));

            downloadIdLocalStatusList.put(downloadId, downloadStatus);
            downloadIds[i] = downloadId;
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return;
        }

        Map<Long, Integer> downloadIdSystemStatusList = new HashMap<>();

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadIds);

        Cursor cursor = downloadManager.query(query);

        // Collects the status the system reports for each requested id; ids the system no longer
        // knows produce no row.
        while(cursor.moveToNext()) {
            int systemStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

            downloadIdSystemStatusList.put(downloadId, systemStatus);
        }

        cursor.close();

        // Each record is compared with the system status: absent from the system means failed, an
        // unchanged status is skipped, and any other status is written back.
        for (Map<String, Object> downloadData : downloads) {
            long currDownloadManagerId = (long) ((double) downloadData.get("downloadManagerId"));

            int oldStatus = downloadIdLocalStatusList.get(currDownloadManagerId);
            // -1 indicates that Download Manager didn't have currentDownloadId
            int newStatus = -1;

            if (downloadIdSystemStatusList.containsKey(currDownloadManagerId)) {
                newStatus = downloadIdSystemStatusList.get(currDownloadManagerId);
            }

            // Download Manager doesn't have this download , meaning we need to mark this as failed
            if (newStatus == -1) {
                // Both fields are set to failure and the record is written back under its id.
                downloadData.put("downloadStatus", DownloadManager.STATUS_FAILED);
                // Also mark 'status' as failed
                downloadData.put("status", -1);

                DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(downloadData), (String) downloadData.get("id"));
                continue;
            }

            // If status is same , we don't need to update anything
            if (newStatus == oldStatus) {
                continue;
            }

            // Example: stored 2 (running) and system 8 (successful) writes downloadStatus 8 and
            // status 1; stored 2 and system 4 (paused) writes downloadStatus 4 and leaves status
            // at 0.
            downloadData.put("downloadStatus", newStatus);

            // Only success and failure change "status". Running or paused states update
            // downloadStatus alone.
            if (newStatus == DownloadManager.STATUS_SUCCESSFUL) {
                downloadData.put("status", 1);
            } else if (newStatus == DownloadManager.STATUS_FAILED) {
                downloadData.put("status", -1);
            }

            DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(downloadData), (String) downloadData.get("id"));
        }
    }
}
