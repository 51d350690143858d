/*
 * Uploads one local file together with string form fields to a URL as a multipart/form-data POST,
 * running on an AsyncTask and showing an ongoing notification with a percentage. onPreExecute
 * creates the notification and marks the task in progress, then doInBackground writes the request
 * body and reads the status code. Meanwhile, published percentages reach progressUpdate on the
 * main thread, which informs the progress listeners and rewrites the notification text. When the
 * task ends, onPostExecute or onCancelled calls completed to remove the notification and then
 * tells the result listeners about success, failure or cancellation. The notification fields set
 * in createNotification are shared by progressUpdate and completed, so createNotification must run
 * first.
 */
package de.pelrivo.webapp.library.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import de.pelrivo.webapp.library.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Input is UploadData (only the first element is used), progress is an Integer percentage, and the
 * result is an UploadResult.
 */
public class UploadTask extends AsyncTask<UploadTask.UploadData, Integer, UploadTask.UploadResult> {

    private static final String TAG = UploadTask.class.getSimpleName();

    private Context context = null;

    /**
     * A result with a non-blank errorMsg means failure. doInBackground builds a success result
     * with both fields null, so result is null on every success produced here.
     */
    public class UploadResult {
        private String errorMsg = null;
        private String result = null;

        public UploadResult(String errorMsg, String result) {
            this.errorMsg = errorMsg;
            this.result = result;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public String getResult() {
            return result;
        }

        public boolean hasError() {
            // A message made only of whitespace counts as no error.
            return StringUtils.isNotBlank(this.errorMsg);
        }

    }

    private List<IUploadResult> resultListeners = null;
    private List<IUploadProgress> progressListeners = null;
    /**
     * Set true in onPreExecute and cleared by completed.
     */
    private boolean inProgress = false;

    /**
     * Both onPostExecute and onCancelled call this. It depends on notificationManager, which
     * createNotification sets, and it cancels the notification by the same notificationId used
     * when posting it.
     */
    public void completed() {
        this.inProgress = false;
        this.notificationManager.cancel(this.notificationId);
    }

    private int notificationId = 0;
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    private PendingIntent pendingIntent = null;
    private CharSequence appName = null;

    /**
     * Must run on a task whose constructor supplied a Context. The builder and manager stored here
     * are reused by progressUpdate for each update, so the same notification is replaced in place
     * rather than stacked.
     */
    public void createNotification() {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.appName = context.getString(R.string.app_name);

        this.notificationBuilder = new NotificationCompat.Builder(this.context)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(this.appName)
            .setContentText("0% complete");


        Intent startIntent = new Intent();
        // The intent is empty and request code 0 is used with FLAG_UPDATE_CURRENT, so tapping the
        // notification targets no specific screen.
        this.pendingIntent = PendingIntent.getActivity(this.context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        this.notificationBuilder.setContentIntent(this.pendingIntent);
        // Ongoing keeps the user from swiping the notification away; only completed removes it.
        this.notificationBuilder.setOngoing(true);

        this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Wraps a path as a File once, in the constructor. The size helpers read the file's current
     * length at the time they are called.
     */
    public static class UploadData {
        private String filePath;
        private File file;

        public UploadData(String filePath) {
            this.filePath = filePath;

            this.file = new File(this.filePath);
        }

        private InputStream openStream() throws FileNotFoundException {
            return new FileInputStream(this.file);
        }

        /**
         * Returned as a double so doInBackground can compute percentages without integer division.
         * A missing file gives 0 here, which doInBackground treats as "no file".
         */
        public double getBytesToRead() {
            return this.file.length();
        }

        public String getFileName() {
            return (this.file != null) ? this.file.getName() : "camera.jpg";
        }

        public String getFilePath() {
            return this.filePath;
        }

        public long getFileSize() {

            // A path that does not exist reports size 0 instead of failing.
            if (this.file.exists()) {
                return this.file.length();
            } else {
                return 0;
            }
        }
    }

    private String uploadId = null;
    private String url = null;

    private Map<String, String> formFields;

    public UploadTask(Context ctx, String uploadId, Map<String, String> formFields, String url) {
        this.context = ctx;
        this.uploadId = uploadId;
        this.formFields = formFields;
        this.url = url;

        // The current time in milliseconds is cast to int, which keeps only its low 32 bits, so
        // the id can be negative.
        this.notificationId = (int) new Date().getTime();

        this.progressListeners = new ArrayList<>();
        this.resultListeners = new ArrayList<>();
    }

    /**
     * When the task is cancelled, AsyncTask calls this instead of onPostExecute. The notification
     * is still cleared, and listeners get onUploadCanceled rather than a failure.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        completed();
        for (IUploadResult ur : resultListeners) {
            ur.onUploadCanceled(this.uploadId);
        }
    }

    /**
     * Runs on the main thread before doInBackground, so the notification exists before the first
     * progress update arrives.
     */
    @Override
    protected void onPreExecute() {
        createNotification();
        this.inProgress = true;
    }

    /**
     * onProgressUpdate calls this on the main thread with each value doInBackground publishes.
     */
    public void progressUpdate(int percentComplete) {

        // Listeners are notified before the notification is updated. The same number, for example
        // 37, produces the text "37% complete".
        for (IUploadProgress up : progressListeners) {
            up.onUploadProgress(percentComplete);
        }

        String txt = percentComplete + "% complete";
        this.notificationBuilder.setContentText(txt);
        this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());

    }


    @Override
    protected UploadResult doInBackground(UploadData... params) {

        // The boundary is "0x" plus a 36-character UUID, 38 characters in all. A fresh random
        // value per request keeps it from matching the content.
        String boundary = "0x" + UUID.randomUUID();
        String attachmentName = "file";
        String twoHyphens = "--";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Each file chunk is at most 10240 bytes.
        int maxBufferSize = 1024 * 10;
        // Only params[0] is read. Null params, a missing file or an empty file all give 0, which
        // takes the fields-only branch below.
        double bytesToRead = (params == null) ? 0 : params[0].getBytesToRead();
        double byteWritten;
        HttpURLConnection conn = null;
        InputStream is = null;
        String msg;

        try {
            URL url = new URL(this.url);
            // msg carries the latest status text. It is returned as the error at the end unless a
            // success return happens first.
            msg = "make a connection to " + this.url;
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Connection", "Keep-Alive");

            // build key/value pair as post data
            StringBuffer sb = new StringBuffer();
            // Each field becomes its own part: a boundary line, a Content-Disposition header
            // naming the key, a blank line, then the value and CRLF.
            for (Map.Entry<String, String> entry : this.formFields.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                sb.append(twoHyphens)
                        .append(boundary)
                        .append("\r\n");

                sb.append("Content-Disposition: form-data; name=\"" + key + "\"")
                        .append("\r\n")
                        .append("\r\n")
                        .append(val)
                        .append("\r\n");
            }

            // The file part's headers are appended to the same buffer, so the fields and the file
            // header go out in one write before the file bytes.
            if (bytesToRead != 0) {
                // if there is a file - add file multipart data
                sb.append(twoHyphens)
                    .append(boundary)
                    .append("\r\n");

                sb.append("Content-Disposition: form-data; name=\""  + attachmentName + "\"; filename=\"" + params[0].getFileName() + "\"")
                    .append("\r\n")
                    .append("Content-Type: application/octet-stream")
                    .append("\r\n")
                    .append("\r\n");

                String endBoundary = "\r\n--" + boundary + "--\r\n";

                byte[] postData = sb.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode needs the exact body size before sending: the fields and the
                // file name count in UTF-8 bytes. endBoundary is ASCII, always 46 chars:
                // "\r\n--" (4) + the 38-char boundary + "--\r\n" (4).
                int streamSize = (int) bytesToRead + postData.length + endBoundary.length();

                conn.setFixedLengthStreamingMode(streamSize);

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                dos.write(postData);

                byteWritten = 0;

                is = params[0].openStream();

                bytesAvailable = is.available();
                // Each chunk size is the smaller of available() and 10240.
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                // read file
                bytesRead = is.read(buffer, 0, bufferSize);

                // The loop checks isCancelled before each chunk, so a cancel stops writing the
                // file part at the next chunk boundary.
                while (!isCancelled() && bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead);

                    byteWritten += bytesRead;

                    // Dividing by bytesToRead + 1 keeps the value below 100 while the file
                    // streams. For example, 5000 of 20000 bytes gives 5000 / 20001 * 100 = 24.99,
                    // which truncates to 24. The value 100 is published only after a response code
                    // arrives.
                    int percentComplete = (int) ((byteWritten / (bytesToRead + 1.0)) * 100);
                    publishProgress(percentComplete);

                    bytesAvailable = is.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);

                    // read file
                    bytesRead = is.read(buffer, 0, bufferSize);
                }

                // The closing boundary is written only when the upload ran to the end without
                // being cancelled.
                if (!isCancelled()) {
                    // send multipart form data necessary after file data
                    dos.writeBytes(endBoundary);
                }

                dos.flush();
                dos.close();
            } else {
                // Without a file, the body is just the field parts plus the closing boundary; with
                // no fields it is the closing boundary alone.
                sb.append("--" + boundary + "--\r\n");
                byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);

                conn.setFixedLengthStreamingMode(body.length);

                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.write(body);
                out.flush();
                out.close();
            }

            // read the server response
            if (!isCancelled()) {
                // Any status other than 200 or 204 and any exception fall through to return msg
                // as the error. onPostExecute reports it as a failure.
                InputStream responseStream = conn.getInputStream();

                int responseCode = conn.getResponseCode();
                msg = "responseCode: " + responseCode;

                // 100% is published as soon as a response code is read, whatever that code is.
                publishProgress(100);

                // On success both fields are null, so hasError is false and onPostExecute reports
                // success.
                if (responseCode == 200 || responseCode == 204) {
                    return new UploadResult(null, null);
                }
            }

        } catch (MalformedURLException mue) {
            // MalformedURLException is a subclass of IOException, so it must be caught first to
            // get its own message.
            msg = "(url) upload error: " + mue.getMessage();
        } catch (IOException ioe) {
            msg = "(io) upload error: " + ioe.getMessage();
        } catch (Exception e) {
            msg = "TRX - exception:" + e.getMessage();
        } finally {
            // This runs on every path, including the success return, closing the file stream and
            // dropping the connection.
            IOUtils.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }

        // This is reached for a status other than 200 or 204, for any caught exception, and after
        // cancellation.
        return new UploadResult(msg, null);
    }

    @Override
    protected void onPostExecute(UploadResult uploadResult) {

        completed();

        // A null result would also be reported as a failure, using the fixed message below.
        if (uploadResult != null && !uploadResult.hasError()) {
            for (IUploadResult ur : resultListeners) {
                ur.onUploadSuccess(this.uploadId, uploadResult.getResult());
            }
        } else {
            for (IUploadResult ur : resultListeners) {
                ur.onUploadFailure(this.uploadId, (uploadResult == null) ? "neq 200" : uploadResult.getErrorMsg());
            }
        }

    }

    @Override
    protected void onProgressUpdate(Integer... percentComplete) {
        // Only the first value is used; each publishProgress call here passes exactly one.
        progressUpdate(percentComplete[0]);
    }


    public void registerProgressListener(IUploadProgress uploadProgress) {
        // The contains check uses equals, so registering the same listener twice still delivers
        // each event once.
        if (!progressListeners.contains(uploadProgress)) {
            progressListeners.add(uploadProgress);
        }
    }

    public void registerResultListener(IUploadResult uploadResult) {
        if (!resultListeners.contains(uploadResult)) {
            resultListeners.add(uploadResult);
        }
    }


    public void unregisterProgressListener(IUploadProgress uploadProgress) {
        // remove(Object) drops the first equal entry; duplicates cannot exist because registration
        // skips them.
        if (progressListeners.contains(uploadProgress)) {
            progressListeners.remove(uploadProgress);
        }
    }

    public void unregisterResultListener(IUploadResult uploadResult) {
        if (resultListeners.contains(uploadResult)) {
            resultListeners.remove(uploadResult);
        }
    }


    public interface IUploadProgress {
        void onUploadProgress(int progress);
    }

    public interface IUploadResult {
        /**
         * The url argument receives UploadResult.getResult, which is null for every success this
         * task produces.
         */
        void onUploadSuccess(String uploadId, String url);
        void onUploadFailure(String uploadId, String msg);

        void onUploadCanceled(String uploadId);
    }



}
