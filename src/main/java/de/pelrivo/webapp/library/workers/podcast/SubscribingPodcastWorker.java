package de.pelrivo.webapp.library.workers.podcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.workers.WorkerConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Subscribes to a podcast: POSTs the request params form-encoded to api_url_podcast_subscription
 * + "subscribe". Only 200 and 204 count as success; anything else is retried until
 * PUSH_STATE_MAX_RETRY_COUNT runs.
 */
public class SubscribingPodcastWorker extends Worker {
    public static final String TAG = "SubscribingPodcastWorker";

    public SubscribingPodcastWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    String getRequestPath() {
        return "subscribe";
    }

    @NonNull
    @Override
    public Result doWork() {
        int responseCode = 0;
        HttpURLConnection conn = null;
        try {
            Data input = getInputData();
            StringBuilder rqBody = new StringBuilder();
            String[] keys = input.getStringArray(WorkerConstants.DATA_KEY_REQUEST_PARAM_KEYS);
            if (keys != null) {
                for (String key : keys) {
                    String value = input.getString(key);
                    if (value == null) {
                        continue;
                    }
                    if (rqBody.length() > 0) {
                        rqBody.append("&");
                    }
                    rqBody.append(URLEncoder.encode(key, "UTF-8"));
                    rqBody.append("=");
                    rqBody.append(URLEncoder.encode(value, "UTF-8"));
                }
            }
            URL url = new URL(getApplicationContext().getString(R.string.api_url_podcast_subscription) + getRequestPath());
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(rqBody.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (responseCode == 200 || responseCode == 204) {
            return Result.success();
        }
        if (getRunAttemptCount() < WorkerConstants.PUSH_STATE_MAX_RETRY_COUNT) {
            return Result.retry();
        }
        return Result.failure();
    }
}
