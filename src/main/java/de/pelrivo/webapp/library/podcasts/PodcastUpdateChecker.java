package de.pelrivo.webapp.library.podcasts;

import android.content.Context;

import java.util.List;

/**
 * Checks subscribed podcasts for new episodes after a background sync.
 */
public interface PodcastUpdateChecker {

    boolean isPodcastUpdateCheckerEnabled();

    /**
     * Checks all podcasts.
     */
    void checkForPodcastUpdates(Context context);

    /**
     * Checks the podcasts with the given ids.
     */
    void checkForPodcastUpdates(Context context, List<String> podcastIds);
}
