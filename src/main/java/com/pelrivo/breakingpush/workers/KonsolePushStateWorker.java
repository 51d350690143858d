package com.pelrivo.breakingpush.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.PushLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the state of a push (received, opened, deleted) to the console: a form POST of the
 * request params with app id, app secret and device key to {@code <push_console_url>/pushstate}.
 * Failed posts are retried until PUSH_STATE_MAX_RETRY_COUNT runs.
 */
public class KonsolePushStateWorker extends Worker {

    private static final String TAG = "KonsolePushStateWorker";

    public KonsolePushStateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    String getConsolePath() {
        return "/pushstate";
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();

        Map<String, String> params = new LinkedHashMap<>();
        params.put(WorkerConstants.DATA_KEY_APP_ID, input.getString(WorkerConstants.DATA_KEY_APP_ID));
        params.put(WorkerConstants.CONFIGURATION_KEY_APP_SECRET, ConfigurationManager.getAppSecret());
        params.put(WorkerConstants.CONFIGURATION_KEY_DEVICE_KEY,
                ConfigurationManager.getInstance().getConfiguration(WorkerConstants.CONFIGURATION_KEY_DEVICE_KEY));
        // The request params come last, so they win over the values above.
        String[] keys = input.getStringArray(WorkerConstants.DATA_KEY_REQUEST_PARAM_KEYS);
        if (keys != null) {
            for (String key : keys) {
                params.put(key, input.getString(key));
            }
        }

        String url = getApplicationContext().getString(R.string.push_console_url) + getConsolePath();
        int code = post(url, params);
        PushLog.d(TAG, "doWork - " + url + " : " + code + " attempt: " + getRunAttemptCount());
        if (code >= 200 && code < 300) {
            return Result.success();
        }
        if (getRunAttemptCount() < WorkerConstants.PUSH_STATE_MAX_RETRY_COUNT) {
            return Result.retry();
        }
        PushLog.e(TAG, "doWork - giving up " + url + " after " + getRunAttemptCount() + " attempts");
        return Result.failure();
    }

    /**
     * @return the HTTP status, -1 when the request failed
     */
    private static int post(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            return connection.getResponseCode();
        } catch (IOException e) {
            PushLog.e(TAG, "post - " + url + " failed: " + e.getMessage());
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
