/*
 * Polls DownloadManager for one download id and reports progress, completion or failure to the web
 * page through JavaScriptDispatcher callbacks tagged with callbackName and downloadKey.
 * doInBackground loops with a 3-second wait, publishing a whole-number percent on each pass, until
 * the download succeeds or fails. onProgressUpdate and onPostExecute forward those results on the
 * UI thread. The loop also ends, returning false, once the dispatcher is gone or stops allowing JS
 * calls.
 */
package de.pelrivo.webapp.library.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class DownloadProgressTask extends AsyncTask<Long, Integer, Boolean> {

    private final String callbackName;
    private final Context context;
    private final String downloadKey;

    public DownloadProgressTask(Context context, String downloadKey, String callbackName) {
        this.downloadKey = downloadKey;
        this.callbackName = callbackName;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Long... longs) {
        // Calling execute with no id throws instead of polling nothing.
        if (longs.length <= 0)
            throw new UnsupportedOperationException("AsyncTask#execute must contain at least one download Id");

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null)
            return false;

        // Only the first id is polled; any extra ids are ignored.
        long fileId = longs[0];
        long sleepTime = 3000;

        // Rechecked on every pass, so disallowing JS calls ends polling within one sleep interval.
        while (JavaScriptDispatcher.getInstance() != null && JavaScriptDispatcher.getInstance().isAllowJSFuncCalls()) {
            // get download status
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(fileId);

            Cursor cursor = manager.query(query);
            // No row for this id yet: the task waits and retries without publishing progress.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null)
                    cursor.close();
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Success and failure are final states; the result is true only for success.
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                cursor.close();
                return status == DownloadManager.STATUS_SUCCESSFUL;
            }

            long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Integer percent, e.g. 512,000 of 2,048,000 bytes gives 25. Multiplying by 100 first
            // keeps the precision. While the total size is unknown (-1) or 0, it reads 0.
            int dlprogress = totalBytes > 0 ? (int) ((bytesDownloaded * 100L) / totalBytes) : 0;

            cursor.close();

            publishProgress(dlprogress);

            // Once a pending status is seen, the interval becomes 5 seconds and stays there for
            // the remaining passes, because nothing resets it.
            if (status == DownloadManager.STATUS_PENDING)
                sleepTime = 5000;

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the dispatcher condition ends the loop; onPostExecute then reports a
        // failure if a dispatcher still exists.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean complete) {
        super.onPostExecute(complete);

        if (JavaScriptDispatcher.getInstance() != null) {
            // Unboxes the result, so complete is the plain outcome of doInBackground.
            if (complete)
                JavaScriptDispatcher.getInstance().dispatchDownloadCompleteFunction(callbackName, downloadKey);
            else
                JavaScriptDispatcher.getInstance().dispatchDownloadFailedFunction(callbackName, downloadKey);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Only the first value is forwarded, since each publishProgress call sends one percent; it
        // goes to the page as a string.
        int progress = values[0];

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchDownloadProgressFunction(callbackName, downloadKey, String.valueOf(progress));
        }
    }
}
