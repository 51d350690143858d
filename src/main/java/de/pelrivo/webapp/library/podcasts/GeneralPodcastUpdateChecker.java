/*
 * Finds the podcasts that have automatic downloads by querying the local document store for
 * "autoDl" documents, then checks them on a background thread. For each podcast it fetches the
 * episode list from the podcast API and downloads every episode whose id is not yet recorded. It
 * then stores the grown id list through PodcastsManager. The no-argument check only gathers ids
 * and hands them to the list overload, which builds one API interface per run and checks the
 * podcasts in order. A failed request or an unusable response skips just that podcast.
 */
package de.pelrivo.webapp.library.podcasts;

import android.app.Service;
import android.content.Context;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.podcasts.retrofit.ExternalPodcastInterface;
import de.pelrivo.webapp.library.podcasts.retrofit.ExternalPodcastInterfaceBuilder;
import de.pelrivo.webapp.library.podcasts.retrofit.PodcastEpisodeResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Asks the podcast API for the episodes of each podcast with automatic downloads (a local "autoDl"
 * document per podcast, listing the episode ids already known) and downloads the new ones.
 */
public class GeneralPodcastUpdateChecker implements PodcastUpdateChecker {

    @Override
    public boolean isPodcastUpdateCheckerEnabled() {
        // The flag is constant, so a caller that gates on it always runs the check.
        return true;
    }

    @Override
    public void checkForPodcastUpdates(Context context) {
        // With no store or no matching documents the list stays empty, yet the list overload still
        // starts its thread and still leaves the foreground on a service context.
        List<String> podcastIds = new ArrayList<>();
        LocalDocumentStore dataStore = DocumentStoreManager.getLocalDataStore();
        if (dataStore != null) {
            Map<String, Object> selector = new HashMap<>();
            selector.put("typ", "autoDl");
            List<Map<String, Object>> autoDownloads = dataStore.queryDataAndReturnList(selector);
            if (autoDownloads != null) {
                for (Map<String, Object> autoDownload : autoDownloads) {
                    // Each matched document must keep its "id" as a String; a document without one
                    // adds null.
                    podcastIds.add((String) autoDownload.get("id"));
                }
            }
        }
        checkForPodcastUpdates(context, podcastIds);
    }

    /**
     * Runs on a background thread. A service passed as context leaves the foreground when the
     * check ends.
     */
    @Override
    public void checkForPodcastUpdates(final Context context, final List<String> podcastIds) {
        // Each call starts its own thread, and the blocking network calls below never run on the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built once per run and shared by every podcast in the loop.
                    ExternalPodcastInterface podcastInterface =
                            ExternalPodcastInterfaceBuilder.buildExternalPodcastInterface(context);
                    // Podcasts are checked one after another; an exception that escapes
                    // checkPodcast ends the loop, but the finally block still runs.
                    for (String podcastId : podcastIds) {
                        checkPodcast(context, podcastInterface, podcastId);
                    }
                } finally {
                    // Also runs when building the interface throws; stopForeground(true) removes
                    // the service's notification as well.
                    if (context instanceof Service) {
                        ((Service) context).stopForeground(true);
                    }
                }
            }
        }).start();
    }

    /**
     * Downloads the episodes of one podcast that are not yet in its stored id list, then saves the
     * list.
     */
    private void checkPodcast(Context context, ExternalPodcastInterface podcastInterface, String podcastId) {
        LocalDocumentStore dataStore = DocumentStoreManager.getLocalDataStore();
        if (dataStore == null) {
            // Without a store nothing is fetched and nothing is saved.
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("podcastId", podcastId);
        PodcastEpisodeResponse episodes;
        try {
            // execute() blocks until the response arrives, which is why this runs on the worker
            // thread.
            Response<PodcastEpisodeResponse> response = podcastInterface.getEpisodes(params).execute();
            episodes = response.body();
            // A non-2xx status, a missing body, a nonzero error code or data that is not a list
            // ends the check without downloads or saving.
            if (!response.isSuccessful() || episodes == null || episodes.error != 0 || !(episodes.data instanceof List)) {
                return;
            }
        } catch (Exception e) {
            // Network and parsing failures land here and only skip this podcast.
            e.printStackTrace();
            return;
        }

        List<String> episodeIds = new ArrayList<>();
        // The podcast's own document is keyed by the podcast id, and its "autoDl" list holds the
        // episode ids seen so far.
        Map<String, Object> autoDownload = dataStore.getDoc(podcastId);
        if (autoDownload != null && autoDownload.get("autoDl") instanceof List) {
            for (Object episodeId : (List<?>) autoDownload.get("autoDl")) {
                // Ids are compared as strings, so a stored Integer 42 becomes "42" and matches an
                // API id "42".
                episodeIds.add(String.valueOf(episodeId));
            }
        }

        for (Object item : (List<?>) episodes.data) {
            if (!(item instanceof Map)) {
                // Entries that are not maps are ignored.
                continue;
            }
            Map<String, Object> episode = (Map<String, Object>) item;
            // An episode without an id is compared as the string "null".
            String episodeId = String.valueOf(episode.get("id"));
            if (!episodeIds.contains(episodeId)) {
                PodcastsManager.getInstance().downloadPodcastEpisode(context, episode);
                // Recording the id right away also keeps a duplicate entry in the same response
                // from downloading twice.
                episodeIds.add(episodeId);
            }
        }
        // Saved after every successful response, even when nothing was new; the list holds the old
        // ids followed by the new ones in response order.
        PodcastsManager.getInstance().saveNewAutoDownloadsInfo(context, podcastId, episodeIds);
    }
}
