/*
 * Schedules background jobs through WorkManager: push-state reports run by KonsolePushStateWorker
 * and channel updates run by KonsoleChannelUpdateWorker. Both paths copy the caller's string map
 * into the job's input Data and add the app ID. They also store the key list under
 * DATA_KEY_REQUEST_PARAM_KEYS so the worker can walk the entries back out. Both kinds of job wait
 * for a connected network. Push-state jobs get a random start delay and exponential retry backoff,
 * and each call adds a separate job; a channel update uses a caller-chosen delay and one unique
 * slot that each new call replaces.
 */
package com.pelrivo.breakingpush.workers;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class KonsoleWorkManager {

    private static final String TAG = "KonsoleWorkManager";
    /**
     * Created lazily by getInstance and then reused; the object keeps no per-call state.
     */
    private static KonsoleWorkManager instance;
    private static final int WORK_TYPE_NOTIFICATION_PUSH_STATE = 1;

    public static KonsoleWorkManager getInstance() {
        if(instance == null) {
            instance = new KonsoleWorkManager();
        }
        return instance;
    }

    public void init() {
    }

    /**
     * Each call enqueues a separate job with no unique name, so calling twice with the same map
     * schedules two reports.
     */
    public void addPushStateWork(Map<String, String> pushStateRequestParams) {
        PushLog.d(TAG, "adding addPushStateWork :: " +pushStateRequestParams);

        Set<String> keys = pushStateRequestParams.keySet();

        // Creating Data object.
        Data.Builder data = new Data.Builder();
        // Written before the params, so a param keyed app_id overwrites the configured value.
        data.putString(WorkerConstants.DATA_KEY_APP_ID, ConfigurationManager.getAppID());

        // Append all the request params as data object.
        for (String keyVal : keys) {
            data.putString(keyVal, pushStateRequestParams.get(keyVal));
        }

        // Add keys array so that it can be traversed while processing.
        data.putStringArray(WorkerConstants.DATA_KEY_REQUEST_PARAM_KEYS, keys.toArray(new String[0]));

        // Set Delay between WorkRequest min delay to max delay.
        int workRequestDelaySeconds = new Random().nextInt(WorkerConstants.PUSH_STATE_MAX_DELAY - WorkerConstants.PUSH_STATE_MIN_DELAY) + WorkerConstants.PUSH_STATE_MIN_DELAY;
        // The line above draws nextInt(580) + 10, giving a start delay of 10 to 589 seconds. The
        // retry base is 900 seconds; with EXPONENTIAL backoff, a job the worker sends back for
        // retry waits about 900, then 1800, then 3600 seconds, up to WorkManager's backoff
        // ceiling.
        int workRequestBackOffRetryDelaySeconds = (int)WorkerConstants.PUSH_STATE_RETRY_DELAY;

        // Set Constraints.
        Constraints.Builder constraintsBuilder = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false);

        // The tag lets all push-state jobs be looked up or cancelled together through WorkManager.
        WorkRequest pushStateWorkRequest = new OneTimeWorkRequest.Builder(KonsolePushStateWorker.class)
                .setInitialDelay(workRequestDelaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                        workRequestBackOffRetryDelaySeconds,
                        TimeUnit.SECONDS)
                .addTag("KonsolePushStateWorker")
                .setInputData(data.build())
                .setConstraints(constraintsBuilder.build())
                .build();

        WorkManager.getInstance(BreakingPush.getInstance().getContext()).enqueue(
                pushStateWorkRequest);
        PushLog.d(TAG, "WorkRequest Initial Delay :: " + workRequestDelaySeconds);
        PushLog.i(TAG, "Enqueued WorkRequest :: Work UUID :: "+pushStateWorkRequest.getId());
    }

    /**
     * Returns the new request's UUID as a string so the caller can track that job; delaySeconds is
     * handed to WorkManager unchanged.
     */
    public String addChannelUpdateWork(Map<String, String> params, int delaySeconds) {
        PushLog.d(TAG, "adding addPushStateWork :: "+params);

        Set<String> keys = params.keySet();

        // Creating Data object.
        Data.Builder data = new Data.Builder();
        data.putString(WorkerConstants.DATA_KEY_APP_ID, ConfigurationManager.getAppID());
        // Append all the request params as data object.
        for (String keyVal : keys) {
            data.putString(keyVal, params.get(keyVal));
        }

        // Add keys array so that it can be traversed while processing.
        data.putStringArray(WorkerConstants.DATA_KEY_REQUEST_PARAM_KEYS, keys.toArray(new String[0]));

        Constraints.Builder constraintsBuilder = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false);

        // No backoff criteria are set here, so WorkManager's default retry policy applies to this
        // job.
        OneTimeWorkRequest channelUpdateWork = new OneTimeWorkRequest.Builder(KonsoleChannelUpdateWorker.class)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .addTag("KonsoleChannelUpdateWorker")
                .setInputData(data.build())
                .setConstraints(constraintsBuilder.build())
                .build();

        // REPLACE under one fixed name cancels any pending channel update, so only the params from
        // the latest call are sent.
        WorkManager.getInstance(BreakingPush.getInstance().getContext()).enqueueUniqueWork("KonsoleChannelUpdateWorker",
                ExistingWorkPolicy.REPLACE, channelUpdateWork);

        PushLog.d(TAG, "ChannelUpdate - WorkRequest Initial Delay :: " + delaySeconds);
        return channelUpdateWork.getId().toString();

    }

}
