/*
 * Sends form parameters to a server in one of two ways: as a multipart upload with a file, through
 * the gotev upload service, when a file path is given, or as a plain form POST through
 * SendMessageTask when it is not. Multipart events pass through statusDelegate to the caller's
 * UploadListener and to the optional ProgressBar. The POST result goes only to the result listener
 * stored by registerResultListener, so that listener must be registered before sendRequest. The
 * upload id is kept while a multipart upload runs, so cancelUpload can stop it through the
 * service.
 */
package de.pelrivo.webapp.library.media.upload.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.media.upload.task.SendMessageTask;
import de.pelrivo.webapp.library.utils.UploadTask;

import java.util.HashMap;
import java.util.Map;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

public class UploadRequest implements UploadTask.IUploadProgress {

    private static final String TAG = "UploadRequest";
    ProgressBar progressBar;
    private UploadListener listener;
    private UploadTask uploadTask = null;
    private String uploadId = null;
    UploadTask.IUploadResult resultListener;

    public interface UploadListener {
        void onCancelled(Context context, UploadInfo uploadInfo);

        void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

        void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception);

        void onProgress(Context context, UploadInfo uploadInfo);
    }

    /**
     * Uses one title for every notification status and sets separate texts for progress, error and
     * completion.
     */
    private UploadNotificationConfig createNotificationConfig(String startTitle, String progress, String failure, String success) {
        UploadNotificationConfig config = new UploadNotificationConfig();
        config.setTitleForAllStatuses(startTitle);
        config.getProgress().message = progress;
        config.getError().message = failure;
        config.getCompleted().message = success;

        return config;
    }

    private void startMultipartUpload(Context context, String serverUrl, String filePath, HashMap<String, String> params, int maxRetries, UploadStatusDelegate delegate, UploadNotificationConfig config) {
        try {
            // Each param becomes a form field, and the file goes under the field name "file". If
            // building or starting throws, the delegate's onError gets the exception, with no
            // upload info or server response.
            MultipartUploadRequest request = new MultipartUploadRequest(context, serverUrl).setNotificationConfig(config);
            request.setMaxRetries(maxRetries);
            request.setUtf8Charset();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.addParameter(entry.getKey(), entry.getValue());
            }
            request.addFileToUpload(filePath, "file");
            request.setDelegate(delegate);
            // The returned id is what cancelUpload passes to UploadService.stopUpload.
            uploadId = request.startUpload();
        } catch (Exception exc) {
            delegate.onError(context, null, null, exc);
        }
    }

    /**
     * Each of the two cancellations runs only when its handle is set; both can run in one call.
     */
    public void cancelUpload() {
        AsyncTask<?, ?, ?> current = uploadTask;
        if (current != null) {
            current.cancel(true);
        }
        if (uploadId != null) {
            UploadService.stopUpload(uploadId);
        }
    }

    /**
     * Relays service callbacks to the listener set in sendRequest, so it must not fire before
     * sendRequest has run. The terminal callbacks clear uploadId so that a later cancelUpload does
     * not target a finished upload.
     */
    UploadStatusDelegate statusDelegate
            = new UploadStatusDelegate() {

        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            uploadId = null;
            listener.onCancelled(context, uploadInfo);
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            uploadId = null;
            String message = "upload - onCompleted: " + serverResponse.getHttpCode();
            listener.onCompleted(context, uploadInfo, serverResponse);
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            uploadId = null;
            listener.onError(context, uploadInfo, serverResponse, exception);
        }

        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {
            listener.onProgress(context, uploadInfo);
            if (progressBar != null) {
                // The service reports a percentage from 0 to 100, which suits a ProgressBar with
                // the default maximum of 100.
                progressBar.setProgress(uploadInfo.getProgressPercent());
            }
        }
    };

    @Override
    public void onUploadProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public void registerProgressListener(UploadTask.IUploadProgress listener) {
        if (uploadTask != null) {
            uploadTask.registerProgressListener(listener);
        }
    }

    /**
     * The listener is stored even when no task exists, so the next sendRequest without a file
     * hands it to its SendMessageTask.
     */
    public void registerResultListener(UploadTask.IUploadResult listener) {
        if (uploadTask != null) {
            uploadTask.registerResultListener(listener);
        }
        resultListener = listener;
    }

    public void sendRequest(Context context, HashMap<String, String> params, String filepath, UploadListener listener, ProgressBar progressBar, String serverUrl) {
        this.progressBar = progressBar;
        this.listener = listener;

        if (filepath != null) {
            startMultipartUpload(context, serverUrl, filepath.replace("file://", ""), params, 2, statusDelegate, createNotificationConfig(context.getString(R.string.app_name),
                    context.getString(R.string.upload_progress),
                    context.getString(R.string.upload_failed_title) + ". " + context.getString(R.string.upload_retry_message),
                    context.getString(R.string.upload_successful_message)));
        } else {
            // This path does not use the progress bar or the UploadListener, and it reports
            // nothing when no result listener was registered.
            SendMessageTask task = new SendMessageTask(serverUrl);
            task.setListener(resultListener);
            task.execute(params);
        }
    }

    public void unregisterProgressListener(UploadTask.IUploadProgress listener) {
        if (uploadTask != null) {
            uploadTask.unregisterProgressListener(listener);
        }
    }

    public void unregisterResultListener(UploadTask.IUploadResult listener) {
        if (uploadTask != null) {
            uploadTask.unregisterResultListener(listener);
        }
        // Clears the stored listener whatever argument is passed.
        resultListener = null;
    }

}
