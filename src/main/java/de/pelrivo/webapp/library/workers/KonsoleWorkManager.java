/*
 * Schedules background podcast subscribe and unsubscribe jobs through WorkManager, using one
 * lazily created shared instance. Each add method copies every request parameter into the job's
 * input Data, stores the list of parameter names beside them, requires a connected network and
 * enqueues a one-time request with linear backoff. Both methods use the same unique work name,
 * built from the podcast id with ExistingWorkPolicy.REPLACE, so the latest request for a podcast,
 * subscribe or unsubscribe, replaces any unfinished one for it.
 */
package de.pelrivo.webapp.library.workers;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.pelrivo.webapp.library.workers.podcast.SubscribingPodcastWorker;
import de.pelrivo.webapp.library.workers.podcast.UnsubscribingPodcastWorker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class KonsoleWorkManager {

    public static final String CONFIGURATION_KEY_APP_SECRET = "as";
    public static final String SUBSCRIBE_KEY_DEVICE_KEY = "dk";
    public static final String SUBSCRIBE_KEY_PUSH_KEY = "pk";

    public static final String SUBSCRIBE_KEY_PODCAST_ID = "podcastId";

    public static final String SUBSCRIPTION_CONSTANT = "SUBSCRIPTION_";
    private static KonsoleWorkManager instance;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static KonsoleWorkManager getInstance(){
        if (instance == null) {
            instance = new KonsoleWorkManager();
        }
        return instance;
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void init() {
    }

    public void addSubscribePodcastWorker(Context context, Map<String, String> requestParams) {

        Set<String> keySet = requestParams.keySet();
        Data.Builder dataBuilder = new Data.Builder();

        for (String key : keySet) {
            dataBuilder.putString(key, requestParams.get(key));
        }
        // Puts the parameter names under DATA_KEY_REQUEST_PARAM_KEYS so the set of keys travels
        // with their values in the request's input Data.
        dataBuilder.putStringArray(WorkerConstants.DATA_KEY_REQUEST_PARAM_KEYS, keySet.toArray(new String[0]));

        // Only a network connection is required; low battery and not charging do not hold the job
        // back.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .build();

        // With linear backoff, each retry waits PUSH_STATE_RETRY_DELAY (300) seconds times the
        // attempt count: 300 s, then 600 s, then 900 s.
        OneTimeWorkRequest subscribeRequest =
                new OneTimeWorkRequest.Builder(SubscribingPodcastWorker.class)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, WorkerConstants.PUSH_STATE_RETRY_DELAY, TimeUnit.SECONDS)
                        .addTag(SubscribingPodcastWorker.TAG)
                        .setInputData(dataBuilder.build())
                        .setConstraints(constraints)
                        .build();

        // For podcast id "42" the name is "SUBSCRIPTION_42"; if the map has no podcastId entry the
        // name becomes "SUBSCRIPTION_null".
        String uniqueWorkName = SUBSCRIPTION_CONSTANT + requestParams.get(SUBSCRIBE_KEY_PODCAST_ID);
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, subscribeRequest);

    }

    public void addUnsubscribePodcastWorker(Context context, Map<String, String> requestParams) {


        Set<String> keySet = requestParams.keySet();
        Data.Builder dataBuilder = new Data.Builder();

        for (String key : keySet) {
            dataBuilder.putString(key, requestParams.get(key));
        }
        dataBuilder.putStringArray(WorkerConstants.DATA_KEY_REQUEST_PARAM_KEYS, keySet.toArray(new String[0]));

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .build();

        OneTimeWorkRequest unsubscribeRequest =
                new OneTimeWorkRequest.Builder(UnsubscribingPodcastWorker.class)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, WorkerConstants.PUSH_STATE_RETRY_DELAY, TimeUnit.SECONDS)
                        .addTag(UnsubscribingPodcastWorker.TAG)
                        .setInputData(dataBuilder.build())
                        .setConstraints(constraints)
                        .build();

        // Same name as the subscribe path, so this request replaces a pending subscribe for the
        // same podcast.
        String uniqueWorkName = SUBSCRIPTION_CONSTANT + requestParams.get(SUBSCRIBE_KEY_PODCAST_ID);
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, unsubscribeRequest);

    }
}
