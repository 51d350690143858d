/*
 * Runs podcast update checks against the stub server and follows the download records they leave
 * in the local document store: which episodes are queued with the download manager, the allowed
 * networks, the status sync from the download manager, and deleting an episode. setUp stops and
 * clears the document stores left by another test, inits them again and takes the shadow
 * DownloadManager, whose queued requests the assertions read. Podcast records are documents keyed
 * by podcast id with an autoDl list of known episode ids; each download record sits in the config
 * under "episode-podcast", e.g. "43-7".
 */
package de.pelrivo.webapp.library.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.sync.SyncReceiver;
import de.pelrivo.webapp.library.sync.SyncService;
import de.pelrivo.webapp.library.testing.AppRun;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GeneralPodcastUpdateCheckerTest {

    private Application app;
    private LocalDocumentStore local;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        // Starts the local servers the checks fetch from; reset() then drops the stub server's
        // recorded requests.
        AppRun.startServers();
        StubServer.start().reset();
        // Cancelling before cleanUp keeps a sync from an earlier test from running against the
        // freshly created stores.
        DocumentStoreManager.cancelSync();
        DocumentStoreManager.cleanUp();
        app = RuntimeEnvironment.getApplication();
        DocumentStoreManager.init(app, null);
        local = DocumentStoreManager.getLocalDataStore();
        downloads = shadowOf(app.getSystemService(DownloadManager.class));
    }

    @After
    public void tearDown() {
        DocumentStoreManager.cancelSync();
        DocumentStoreManager.cleanUp();
    }

    /**
     * The activity's start of the sync service with a podcast id checks just that podcast: each
     * episode not yet known is downloaded (Wi-Fi only) and recorded, and the podcast's autoDl
     * record lists them all.
     */
    @Test
    public void serviceStartChecksQueuedPodcastAndDownloadsNewEpisodes() throws Exception {
        // Podcast 7 already knows episode 42, so only the new episode is downloaded.
        local.insertData("{\"typ\":\"autoDl\",\"autoDl\":[\"42\"]}", "7");
        // Marks MainActivity as started, the case in which the activity itself starts the service
        // with a podcast id.
        de.pelrivo.webapp.library.Application.getInstance().onMainActivityStarted();
        Intent intent = new Intent(app, SyncService.class).setAction(SyncReceiver.SYNC_ACTION).putExtra("podcastId", "7");
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        // The check is done once autoDl lists both 42 and 43; the activity is then marked stopped
        // and the service destroyed.
        waitFor(() -> Arrays.asList("42", "43").equals(local.getDoc("7").get("autoDl")));
        de.pelrivo.webapp.library.Application.getInstance().onMainActivityStopped();
        controller.destroy();

        // One request: 43 is the only unknown episode.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(0));
        assertEquals(StubServer.start().baseUrl() + "/media/tone.wav?ep=43", request.getUri().toString());
        assertEquals("Stub Show - 13", request.getTitle().toString());
        // With no cfgDownloadWlanOnly setting, downloads are limited to Wi-Fi.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        Map<String, Object> record = local.getConfig("43-7").get(0);
        assertEquals("local_downloads", record.get("typ"));
        // The numbers read back as doubles; id 0 is the first request the shadow manager handed
        // out, and downloadStatus 1 equals DownloadManager.STATUS_PENDING.
        assertEquals(0.0, record.get("downloadManagerId"));
        assertEquals(1.0, record.get("downloadStatus"));
        assertEquals(0.0, record.get("status"));
        // One podcastData.php request shows that only the queued podcast 7 was fetched.
        assertEquals(1, StubServer.start().requests("/get/podcastData.php").size());
    }

    /**
     * An unknown podcast (error 1) changes nothing; with cfgDownloadWlanOnly 0 a download may use
     * mobile data too; the pending-status update takes the download manager's status (a failed
     * one marks the record failed) or marks a vanished download failed; deleting an episode
     * removes its record and file.
     */
    @Test
    public void downloadRecordsFollowSettingsStatusAndDeletion() throws Exception {
        PodcastUpdateChecker checker = new GeneralPodcastUpdateChecker();
        // The stub answers podcast 99 with error 1, so no record is created and nothing is
        // downloaded.
        checker.checkForPodcastUpdates(app, Collections.singletonList("99"));
        waitFor(() -> StubServer.start().requests("/get/podcastData.php").size() == 1);
        // A short idle so a late write after the request would still show up before the null
        // check.
        AppRun.idle(200);
        assertNull(local.getDoc("99"));
        assertEquals(0, downloads.getRequestCount());

        local.insertData("{\"k\":\"cfgDownloadWlanOnly\",\"v\":0}", "cfg");
        // An empty autoDl makes all three of podcast 8's episodes new, giving requests 0, 1 and 2
        // for episodes 50, 51 and 52.
        local.insertData("{\"typ\":\"autoDl\",\"autoDl\":[]}", "8");
        checker.checkForPodcastUpdates(app);
        // The instanceof guard keeps the size check from failing while the record has no list yet.
        waitFor(() -> local.getDoc("8").get("autoDl") instanceof List && ((List<?>) local.getDoc("8").get("autoDl")).size() == 3);
        assertEquals(3, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest first = Shadow.extract(downloads.getRequest(0));
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, first.getAllowedNetworkTypes());
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(0))).setStatus(DownloadManager.STATUS_RUNNING);
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(1))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Removing id 2 makes episode 52's download vanish from the manager.
        app.getSystemService(DownloadManager.class).remove(2);

        PodcastsManager.getInstance().updatePendingDownloadsStatusInLocalDB(app);
        // Traced: running gives (2, 0), successful gives (8, 1), and a vanished download counts as
        // failed, (16, -1).
        assertEquals(Arrays.asList(2.0, 0.0), statusOf("50-8"));
        assertEquals(Arrays.asList(8.0, 1.0), statusOf("51-8"));
        assertEquals(Arrays.asList(16.0, -1.0), statusOf("52-8"));
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(0))).setStatus(DownloadManager.STATUS_FAILED);
        PodcastsManager.getInstance().updatePendingDownloadsStatusInLocalDB(app);
        assertEquals(Arrays.asList(16.0, -1.0), statusOf("50-8"));

        File file = new File((String) local.getConfig("51-8").get(0).get("filePath"));
        // The file only exists once its folders are made, so the deletion has something to remove.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        PodcastsManager.getInstance().deletePodcastEpisode(app, "51-8");
        assertNull(local.getConfig("51-8"));
        assertFalse(file.exists());
        // Three requests, minus the one removed by hand, minus episode 51's download dropped by
        // the delete, leave one.
        assertEquals(1, downloads.getRequestCount());
    }

    /**
     * Returns [downloadStatus, status] of the first config entry under key; fails with a
     * NullPointerException if there is none.
     */
    private List<Object> statusOf(String key) {
        Map<String, Object> record = local.getConfig(key).get(0);
        return Arrays.asList(record.get("downloadStatus"), record.get("status"));
    }

    /**
     * Polls for up to 20 s, letting the app run 50 ms per round, then asserts once more so a
     * timeout fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRun.idle(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
