/*
 * POSTs one map of parameters as a URL-encoded form body on a background thread and returns the
 * HTTP status code. Any exception leaves that code at 0. onPostExecute then runs on the main
 * thread and maps 200 or 204 to the listener's success callback and any other code, including 0,
 * to the failure callback, passing empty strings for both arguments. The listener is optional, so
 * without one the result is dropped.
 */
package de.pelrivo.webapp.library.media.upload.task;

import android.os.AsyncTask;

import de.pelrivo.webapp.library.utils.UploadTask;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SendMessageTask extends AsyncTask<HashMap<String, String>, Void, Integer> {

    private static final String TAG = SendMessageTask.class.getSimpleName();

    private String url;
    private UploadTask.IUploadResult resultListener;

    public SendMessageTask(String url) {
        this.url = url;
    }

    public SendMessageTask() {
    }

    private void notifyFailure(String error, String message) {
        if (resultListener != null) {
            resultListener.onUploadFailure(error, message);
        }
    }

    private void notifySuccess(String error, String message) {
        if (resultListener != null) {
            resultListener.onUploadSuccess(error, message);
        }
    }

    @Override
    @SafeVarargs
    protected final Integer doInBackground(HashMap<String, String>... maps) {
        int responseCode = 0;
        try {
            try {
                URL requestUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                // The connection gets 15 seconds to connect and 10 seconds for each read.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // form-encoded request body
                StringBuilder rqBody = new StringBuilder();
                if (maps.length > 0) {
                    boolean first = true;
                    // Pairs are joined as key=value with "&" between them, each side UTF-8
                    // URL-encoded, so {"a": "x y"} becomes "a=x+y". A null value makes encode
                    // throw, and that exception ends with a result of 0.
                    for (Map.Entry<String, String> entry : maps[0].entrySet()) {
                        if (first) {
                            first = false;
                        } else {
                            rqBody.append("&");
                        }
                        rqBody.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        rqBody.append("=");
                        rqBody.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                }
                OutputStream os = conn.getOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                dos.writeBytes(rqBody.toString());
                dos.flush();
                dos.close();
                String message = "responseMessage " + conn.getResponseMessage() + " - " + conn.getResponseCode();
                conn.disconnect();
                responseCode = conn.getResponseCode();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer result) {

        // The Integer is unboxed here; doInBackground always returns a non-null value.
        if (result == 200 || result == 204) {
            notifySuccess("", "");
        } else {
            notifyFailure("", "");
        }
    }

    public void setListener(UploadTask.IUploadResult listener) {
        resultListener = listener;
    }
}
