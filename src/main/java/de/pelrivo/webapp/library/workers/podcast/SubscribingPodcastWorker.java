/*
 * A background job that copies the string values named in its input into a form parameter map and
 * posts it with SendMessageTask, blocking until the response code arrives. The code decides the
 * job's outcome: success, a retry while attempts remain, or failure. getRequestPath is the one
 * point a subclass changes to reach another endpoint.
 */
package de.pelrivo.webapp.library.workers.podcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.media.upload.task.SendMessageTask;
import de.pelrivo.webapp.library.workers.WorkerConstants;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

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

    /**
     * Package-private so a subclass in this package can override it; the path is appended to the
     * base URL with no separator added.
     */
    String getRequestPath() {
        return "subscribe";
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        HashMap<String, String> params = new HashMap<>();
        // With no key list the map stays empty, and the request is still sent.
        String[] keys = input.getStringArray(WorkerConstants.DATA_KEY_REQUEST_PARAM_KEYS);
        if (keys != null) {
            for (String key : keys) {
                // Keys whose value is missing or not a string are skipped, because Data.getString
                // returns null for them.
                if (input.getString(key) != null) {
                    params.put(key, input.getString(key));
                }
            }
        }
        String url = getApplicationContext().getString(R.string.api_url_podcast_subscription) + getRequestPath();
        // Stays 0 if get() throws, which then counts as a failed request.
        int responseCode = 0;
        try {
            // SendMessageTask gives 0 when the request fails; get() blocks this worker thread until it is done.
            responseCode = new SendMessageTask(url).execute(params).get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        if (responseCode == 200 || responseCode == 204) {
            return Result.success();
        }
        // The count starts at 0. With a limit of 3, attempts 0, 1 and 2 return retry and attempt 3
        // returns failure.
        if (getRunAttemptCount() < WorkerConstants.PUSH_STATE_MAX_RETRY_COUNT) {
            return Result.retry();
        }
        return Result.failure();
    }
}
