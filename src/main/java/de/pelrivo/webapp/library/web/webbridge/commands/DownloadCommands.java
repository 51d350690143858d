/*
 * Serves four download sub commands, all sharing the general handler. downloadFile and
 * downloadFiles check their input, post a message carrying the work, and answer success at once.
 * isDownloaded queries the local data store on the calling thread and answers from the first
 * matching record. deleteFile calls PodcastsManager directly and then posts a notification.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.podcasts.PodcastsManager;
import de.pelrivo.webapp.library.utils.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * File downloads through the system DownloadManager. Each download is kept as a "local_downloads"
 * record in the local data store under its downloadID ("k"); its "status" is 0 while pending, 1
 * once finished and -1 once failed.
 */
public class DownloadCommands extends SubCommandInterface {

    /**
     * Each key names both a field of the page's parameter object and the Bundle entry it is copied
     * to.
     */
    public static final String DOWNLOAD_KEY_URL = "url";
    public static final String DOWNLOAD_KEY_DOWNLOAD_ID = "downloadID";
    public static final String DOWNLOAD_KEY_NAME = "name";
    public static final String DOWNLOAD_KEY_TITLE = "title";
    public static final String DOWNLOAD_KEY_DESCRIPTION = "description";
    public static final String DOWNLOAD_KEY_CALLBACK = "callback";
    public static final String DOWNLOAD_KEY_STORAGE = "storage";
    public static final String DOWNLOAD_KEY_FILE_LIST = "fileList";

    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parameters) {

        Map<String, Object> result = null;
        switch (subcommand.toLowerCase()) {
            case "downloadfile":
                result = this.downloadFile(parameters);
                break;
            case "downloadfiles":
                result = this.downloadFiles(parameters);
                break;
            case "isdownloaded":
                result = this.isDownloaded(parameters);
                break;
            case "deletefile":
                result = this.deleteFile(parameters);
                break;
            default:
                result = SubCommandInterface.getResponseNotFound(subcommand);
                break;
        }

        return result;
    }

    /**
     * url and downloadID are required. The record (all parameters plus typ and mode) travels as
     * obj, the download details as the bundle.
     */
    private Map<String, Object> downloadFile(Map<String, Object> parameters) {
        // Absent keys and empty strings both count as missing, because isEmpty accepts null.
        if (StringUtils.isEmpty(convertToString(parameters.get(DOWNLOAD_KEY_URL)))
                || StringUtils.isEmpty(convertToString(parameters.get(DOWNLOAD_KEY_DOWNLOAD_ID)))) {
            return getResponseMissingParameter();
        }

        // A copy keeps the caller's map unchanged. Any extra fields the page sent stay in the
        // record, while typ and mode overwrite page values of the same name.
        Map<String, Object> docBody = new HashMap<>(parameters);
        docBody.put("typ", "local_downloads");
        docBody.put("mode", "manual");

        Bundle bundle = new Bundle();
        // Only these seven keys reach the bundle; other fields travel only in obj.
        for (String key : new String[]{DOWNLOAD_KEY_URL, DOWNLOAD_KEY_DOWNLOAD_ID, DOWNLOAD_KEY_NAME, DOWNLOAD_KEY_TITLE,
                DOWNLOAD_KEY_DESCRIPTION, DOWNLOAD_KEY_CALLBACK, DOWNLOAD_KEY_STORAGE}) {
            if (parameters.containsKey(key)) {
                bundle.putString(key, convertToString(parameters.get(key)));
            }
        }
        // When the page names no storage, "internal" is used.
        if (!bundle.containsKey(DOWNLOAD_KEY_STORAGE)) {
            bundle.putString(DOWNLOAD_KEY_STORAGE, "internal");
        }

        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_DOWNLOAD_DOWNLOAD_FILE;
        msg.obj = docBody;
        msg.setData(bundle);
        this.generalHandler.sendMessage(msg);

        return getResponseSuccessful();
    }

    private Map<String, Object> downloadFiles(Map<String, Object> parameters) {
        // fileList must arrive as a JSON array; its items are not checked here.
        if (!(parameters.get(DOWNLOAD_KEY_FILE_LIST) instanceof List)) {
            return getResponseMissingParameter();
        }

        Map<String, Object> downloadData = new HashMap<>();
        downloadData.put(DOWNLOAD_KEY_FILE_LIST, parameters.get(DOWNLOAD_KEY_FILE_LIST));

        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES;
        msg.obj = downloadData;
        this.generalHandler.sendMessage(msg);

        return getResponseSuccessful();
    }

    private Map<String, Object> isDownloaded(Map<String, Object> parameters) {
        String downloadId = convertToString(parameters.get(DOWNLOAD_KEY_DOWNLOAD_ID));
        if (StringUtils.isEmpty(downloadId)) {
            return getResponseMissingParameter();
        }

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("typ", "local_downloads");
        queryParams.put("k", downloadId);

        Map<String, Object> result = new HashMap<>();
        // 0 covers a missing record and any status other than 1, whether pending (0) or failed
        // (-1).
        result.put("result", 0);

        Map<String, Object> queryResult = DocumentStoreManager.getLocalDataStore().queryData(queryParams);
        if (queryResult != null && queryResult.get("data") instanceof List) {
            //noinspection unchecked
            List<Map<String, Object>> data = (List<Map<String, Object>>) queryResult.get("data");

            // Stored numbers come back as Double, so status 1 may read 1.0.
            if (data.size() > 0 && convertToInteger(data.get(0).get("status")) == 1) {
                // Only the first matching record counts; its filePath is passed on as stored, even
                // if absent.
                result.put("result", 1);
                result.put("filePath", data.get(0).get("filePath"));
            }
        }

        // The notification carries no data and goes out after the answer is built.
        this.generalHandler.sendEmptyMessage(Constants.ACTION_DOWNLOAD_IS_DOWNLOADED);

        return result;
    }

    private Map<String, Object> deleteFile(Map<String, Object> parameters) {
        String downloadId = convertToString(parameters.get(DOWNLOAD_KEY_DOWNLOAD_ID));
        if (StringUtils.isEmpty(downloadId)) {
            return getResponseMissingParameter();
        }

        // The deletion runs synchronously on the calling thread, using the Context that
        // GeneralHandler was created with.
        PodcastsManager.getInstance().deletePodcastEpisode(this.generalHandler.mContext, downloadId);

        this.generalHandler.sendEmptyMessage(Constants.ACTION_DOWNLOAD_DELETE_FILE);

        // Answers with the empty response whatever the deletion did.
        return getEmptyResponse();
    }
}
