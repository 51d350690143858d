/*
 * Robolectric tests of DocumentStoreManager that launch MainActivity through AppRun and run real
 * pulls against a document server reached over HTTP at FILES_DB. The tests edit server documents
 * with http, start a pull, then check the JavaScript lines that PageWebViewShadow records into its
 * static LINES list and the files the web view is served. The manager and LINES are static and
 * shared between tests, so each test first calls cancelSync and cleanUp. Server edits are undone
 * in finally blocks so later tests see the seeded data.
 */
package de.pelrivo.webapp.library.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.replication.Replicator;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.sync.SyncReceiver;
import de.pelrivo.webapp.library.sync.SyncService;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import de.pelrivo.webapp.library.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class DocumentStoreManagerTest {

    /**
     * The trailing slash matters because document ids are appended directly to this string.
     */
    private static final String FILES_DB = "http://127.0.0.1:5984/app_files/";

    /**
     * The launcher intent's first sync pulls both seeded stores, tells the page each changed typ
     * once and each store's success, and the activity then serves files and images from the stores
     * and reports the sync time; the page reads the player's remembered position from the local
     * store. A changed base config is read again and a pulled ReloadBaseLayout document reloads
     * the web view (message 402); an unchanged re-pull reports no data change. Leaving the
     * activity sets the sync alarm.
     */
    @Test
    public void firstSyncFillsStoresTellsPageAndReloadsOnBaseLayoutChange() throws Exception {
        // LINES outlives a single test, so it is cleared to make the counts below see only this
        // launch.
        PageWebViewShadow.LINES.clear();
        // Stops any sync left from an earlier test and closes the stores, so the launch below runs
        // a real first sync.
        DocumentStoreManager.cancelSync();
        DocumentStoreManager.cleanUp();
        // Kept in seconds, the unit lastSync is compared in further down.
        long start = System.currentTimeMillis() / 1000;
        ActivityController<MainActivity> controller = AppRun.launch();
        WebView view = AppRun.webView(controller.get());

        List<String> lines = new ArrayList<>(PageWebViewShadow.LINES);
        for (String typ : new String[]{"file", "config", "news"}) {
            assertEquals(typ, 1, count(lines, "AppEventBridge.dataChanged({\"typ\":\"" + typ + "\"})"));
        }
        // One success per seeded store; pullFiles relies on the same two lines per sync.
        assertEquals(2, count(lines, "AppEventBridge.onSyncSuccessful({})"));
        assertTrue(PageWebViewShadow.describe(PageWebViewShadow.intercept(view, "file:///index.html"), true)
                .contains("<h1>Pelrivo WebApp</h1>"));
        assertTrue(PageWebViewShadow.describe(PageWebViewShadow.intercept(view, "file:///img/logo.png"), false)
                .startsWith("image/png "));
        assertEquals("http://127.0.0.1:8750/img", DocumentStoreManager.getAppBaseConfig().altImgUrl);
        String init = AppRun.bridge(controller.get(), "system/getInit", "{}");
        // Takes the digits after "lastSync":, with an optional quote so a string or a number both
        // parse; (?s) lets .* span line breaks. For {"lastSync":"1234"} this yields 1234.
        long lastSync = Long.parseLong(init.replaceAll("(?s).*\"lastSync\":\"?(\\d+).*", "$1"));
        assertTrue(init, lastSync >= start && lastSync <= System.currentTimeMillis() / 1000);

        // the player's remembered position, found through a download record of the local store
        LocalDocumentStore local = DocumentStoreManager.getLocalDataStore();
        // The progress record below is stored under the MD5 of this url, so getRememberedState
        // must go from downloadID 42-7 through this record's url to that hash.
        local.insertData("{\"typ\":\"local_downloads\",\"k\":\"42-7\",\"url\":\"http://h/a.mp3\"}", "");
        // ts is the current second, well inside the 3600 timeout, so the state counts as still
        // remembered.
        local.insertData("{\"typ\":\"player.state.progress.info\",\"pos\":12.5,\"timeout\":3600,\"ts\":"
                + System.currentTimeMillis() / 1000 + "}", Utils.convertUrlToMD5("http://h/a.mp3"));
        assertTrue(AppRun.bridge(controller.get(), "player/getRememberedState", "{\"downloadID\":\"42-7\"}").contains("\"pos\":12.5"));

        // unchanged re-pull
        PageWebViewShadow.LINES.clear();
        pullFiles();
        assertEquals(0, count(PageWebViewShadow.LINES, "dataChanged"));

        // The GET reply keeps its _rev, so the edited copy PUT below is accepted as the next
        // revision; replace changes only the value ending in /img.
        String config = http("GET", FILES_DB + "baseCfg", null);
        String reload = http("PUT", FILES_DB + "i4-reload", "{\"typ\":\"ReloadBaseLayout\"}");
        String changed = http("PUT", FILES_DB + "baseCfg", config.replace("/img\"", "/alt\""));
        try {
            // Taken as a baseline because the view may already have been reloaded during launch.
            int reloads = shadowOf(view).getReloadInvocations();
            PageWebViewShadow.LINES.clear();
            pullFiles();
            // Gives the posted reload time to run on the main looper before it is counted.
            AppRun.idle(200);
            // The ReloadBaseLayout document is not passed to the page as a line; it only triggers
            // the reload checked below.
            assertEquals(0, count(PageWebViewShadow.LINES, "ReloadBaseLayout"));
            assertEquals(1, count(PageWebViewShadow.LINES, "dataChanged({\"typ\":\"config\"})"));
            assertEquals("http://127.0.0.1:8750/alt", DocumentStoreManager.getAppBaseConfig().altImgUrl);
            assertEquals(reloads + 1, shadowOf(view).getReloadInvocations());
        } finally {
            http("DELETE", FILES_DB + "i4-reload?rev=" + rev(reload), null);
            // Puts the original body back, but with the rev of the edited version, since the
            // server rejects a PUT that carries an outdated rev.
            http("PUT", FILES_DB + "baseCfg", config.replaceAll("\"_rev\":\"[^\"]+\"", "\"_rev\":\"" + rev(changed) + "\""));
        }

        // leaving the activity sets the background sync alarm, coming back cancels it
        ShadowAlarmManager alarms = shadowOf(controller.get().getSystemService(AlarmManager.class));
        // Leaving the activity sets exactly one alarm; starting it again must remove it.
        controller.pause().stop();
        assertEquals(1, alarms.getScheduledAlarms().size());
        controller.start();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        controller.stop().destroy();
    }

    /**
     * The copy the web view reads is refreshed from the file store (again after each sync);
     * cleanUp closes every store and init reopens them, with their data and the copy.
     */
    @Test
    public void copyRefreshAndCleanUpReopenTheStores() throws Exception {
        DocumentStoreManager.cancelSync();
        DocumentStoreManager.cleanUp();
        Application app = RuntimeEnvironment.getApplication();
        // Opens the stores directly, without an activity.
        DocumentStoreManager.init(app, null);
        DocumentStoreManager.getLocalDataStore().insertData("{\"k\":\"x\",\"v\":1}", "x");
        // File documents are keyed by "|" plus the path, the same id the other tests write as %7C
        // in the URL.
        DocumentRevision page = new DocumentRevision("|a.html");
        page.setBody(DocumentBodyFactory.create(Collections.singletonMap("data", "<p>a</p>")));
        DocumentStoreManager.getFileDataStoreWithoutCopy().getDocumentStore().database().create(page);
        // Before any refresh there is no copy, so both getters return the same store.
        assertSame(DocumentStoreManager.getFileDataStoreWithoutCopy(), DocumentStoreManager.getFileDataStore());

        // Called twice so a refresh replacing an existing copy is covered too.
        DocumentStoreManager.refreshFileStoreCopy(app);
        DocumentStoreManager.refreshFileStoreCopy(app);
        assertNotSame(DocumentStoreManager.getFileDataStoreWithoutCopy(), DocumentStoreManager.getFileDataStore());
        assertEquals("<p>a</p>", DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId("|a.html"));

        DocumentStoreManager.cleanUp();
        // After cleanUp the local store is gone, the manager is unavailable and the last sync time
        // reads 0.
        assertNull(DocumentStoreManager.getLocalDataStore());
        assertFalse(DocumentStoreManager.isAvailable());
        assertEquals(0, DocumentStoreManager.getLastSuccessfullSyncTS());
        // Called while no store is open; the test only needs it to return without throwing.
        DocumentStoreManager.sendWebViewReloadMessage();
        DocumentStoreManager.init(app, null);
        assertTrue(DocumentStoreManager.isAvailable());
        // The stored 1 comes back as a Double, hence 1.0.
        assertEquals(1.0, DocumentStoreManager.getLocalDataStore().getConfig("x").get(0).get("v"));
        assertEquals("<p>a</p>", DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId("|a.html"));
        // Dropping the copy makes getFileDataStore fall back to the store itself.
        DocumentStoreManager.nullifyFileStoreCopy();
        assertSame(DocumentStoreManager.getFileDataStoreWithoutCopy(), DocumentStoreManager.getFileDataStore());
        DocumentStoreManager.cleanUp();
    }

    /**
     * A file the server gets while the app runs is served once the page hears of it, from the
     * pull a resume starts and from a periodic one; the page hears of its deletion too.
     */
    @Test
    public void pulledFileIsServedWhenThePageHearsOfIt() throws Exception {
        DocumentStoreManager.cancelSync();
        DocumentStoreManager.cleanUp();
        ActivityController<MainActivity> controller = AppRun.launch();
        WebView view = AppRun.webView(controller.get());
        // %7C is the encoded "|" that starts file document ids.
        String added = http("PUT", FILES_DB + "%7Cneu.html", "{\"typ\":\"file\",\"data\":\"<p>neu</p>\"}");
        // Holds the newest server reply so the finally block can delete the document; set to null
        // once it is deleted.
        String changed = added;
        try {
            PageWebViewShadow.LINES.clear();
            // The resume starts a pull; the loop waits up to 30 seconds for the page to hear of
            // the new file.
            controller.pause().resume();
            long end = System.currentTimeMillis() + 30_000;
            while (count(PageWebViewShadow.LINES, "dataChanged({\"typ\":\"file\"})") == 0 && System.currentTimeMillis() < end) {
                AppRun.idle(10);
            }
            assertTrue(PageWebViewShadow.describe(PageWebViewShadow.intercept(view, "file:///neu.html"), true).contains("<p>neu</p>"));

            // The update must carry the rev from the first PUT.
            changed = http("PUT", FILES_DB + "%7Cneu.html", "{\"typ\":\"file\",\"data\":\"<p>neuer</p>\",\"_rev\":\"" + rev(added) + "\"}");
            pullFiles();
            assertTrue(PageWebViewShadow.describe(PageWebViewShadow.intercept(view, "file:///neu.html"), true).contains("<p>neuer</p>"));

            // a pulled deletion: the page hears of the deleted document's typ
            http("DELETE", FILES_DB + "%7Cneu.html?rev=" + rev(changed), null);
            changed = null;
            PageWebViewShadow.LINES.clear();
            pullFiles();
            assertEquals(1, count(PageWebViewShadow.LINES, "dataChanged({\"typ\":\"file\"})"));
        } finally {
            if (changed != null) http("DELETE", FILES_DB + "%7Cneu.html?rev=" + rev(changed), null);
            controller.pause().stop().destroy();
        }
    }

    /**
     * The app left, a background sync run to its end, the app opened again: the page is served.
     */
    @Test
    public void reopenAfterABackgroundSyncServesThePage() throws Exception {
        DocumentStoreManager.cancelSync();
        DocumentStoreManager.cleanUp();
        // Launching and leaving once creates the stores and the alarm state a background sync
        // expects.
        AppRun.launch().pause().stop().destroy();
        // Starts the service with the same action the alarm's receiver uses.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class,
                new Intent(RuntimeEnvironment.getApplication(), SyncService.class).setAction(SyncReceiver.SYNC_ACTION))
                .create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 30_000;
        // The service stopping its foreground state marks the end of its sync; the wait gives up
        // after 30 seconds.
        while (!shadowOf(sync.get()).isForegroundStopped() && System.currentTimeMillis() < end) {
            AppRun.idle(50);
        }
        sync.destroy();

        ActivityController<MainActivity> controller = AppRun.launch();
        assertTrue(PageWebViewShadow.describe(PageWebViewShadow.intercept(AppRun.webView(controller.get()), "file:///index.html"), true)
                .contains("<h1>Pelrivo WebApp</h1>"));
        controller.pause().stop().destroy();
    }

    /**
     * Reads the rev from either a fetched document (_rev) or a write reply (rev); the greedy
     * leading .* picks the last match. For {"ok":true,"id":"x","rev":"2-ab"} it returns 2-ab.
     */
    private static String rev(String reply) {
        return reply.replaceAll("(?s).*\"(_rev|rev)\":\"([^\"]+)\".*", "$2");
    }

    /**
     * Waits for two more success lines than before, one per store, for up to 30 seconds; on a
     * timeout the replicator check below still runs and fails if the pull has not finished.
     */
    private static void pullFiles() throws Exception {
        int done = count(PageWebViewShadow.LINES, "onSyncSuccessful");
        DocumentStoreManager.syncNow();
        long end = System.currentTimeMillis() + 30_000;
        while (count(PageWebViewShadow.LINES, "onSyncSuccessful") < done + 2 && System.currentTimeMillis() < end) {
            AppRun.idle(50);
        }
        assertEquals(Replicator.State.COMPLETE, DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState());
    }

    /**
     * Locks the list because sync threads may add lines while it is read; a line counts when it
     * contains the part anywhere.
     */
    static int count(List<String> lines, String part) {
        int n = 0;
        synchronized (lines) {
            for (String line : lines) {
                if (line.contains(part)) n++;
            }
        }
        return n;
    }

    /**
     * Sends an optional JSON body and returns the reply body; any status of 300 or more fails the
     * test with the method and url as the message.
     */
    static String http(String method, String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(method + " " + url, conn.getResponseCode() >= 300);
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
