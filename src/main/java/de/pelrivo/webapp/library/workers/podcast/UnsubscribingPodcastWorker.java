package de.pelrivo.webapp.library.workers.podcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

/**
 * Unsubscribes from a podcast: the same request as SubscribingPodcastWorker, sent to
 * api_url_podcast_subscription + "unsubscribe".
 */
public class UnsubscribingPodcastWorker extends SubscribingPodcastWorker {
    public static final String TAG = "UnsubscribingPodcastWorker";

    public UnsubscribingPodcastWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    String getRequestPath() {
        return "unsubscribe";
    }
}
