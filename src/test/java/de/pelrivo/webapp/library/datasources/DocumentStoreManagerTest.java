package de.pelrivo.webapp.library.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cloudant.sync.replication.Replicator;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class DocumentStoreManagerTest {

    private static final String FILES_DB = "http://127.0.0.1:5984/app_files/";

    /**
     * The launcher intent's first sync pulls both seeded stores, tells the page each changed typ
     * once and each store's success, and the activity then reads files, images and base config
     * from the stores. A pulled ReloadBaseLayout document reloads the web view (message 402); an
     * unchanged re-pull reports no data change.
     */
    @Test
    public void firstSyncFillsStoresTellsPageAndReloadsOnBaseLayoutChange() throws Exception {
        PageWebViewShadow.LINES.clear();
        DocumentStoreManager.cancelSync();
        DocumentStoreManager.cleanUp();
        ActivityController<MainActivity> controller = AppRun.launch();

        List<String> lines = new ArrayList<>(PageWebViewShadow.LINES);
        for (String typ : new String[]{"file", "config", "news"}) {
            assertEquals(typ, 1, count(lines, "AppEventBridge.dataChanged({\"typ\":\"" + typ + "\"})"));
        }
        assertEquals(2, count(lines, "AppEventBridge.onSyncSuccessful({})"));
        assertTrue(DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId("|index.html").startsWith("<!DOCTYPE html>"));
        assertEquals("image/png", DocumentStoreManager.getImageDataStore().getAttachmentFromDoc("file:///img/logo.png").type);
        assertEquals("http://127.0.0.1:8750/img", DocumentStoreManager.getAppBaseConfig().altImgUrl);
        assertTrue(DocumentStoreManager.getLastSuccessfullSyncTS() > 0);

        // unchanged re-pull
        PageWebViewShadow.LINES.clear();
        pullFiles();
        assertEquals(0, count(PageWebViewShadow.LINES, "dataChanged"));

        String rev = http("PUT", FILES_DB + "i4-reload", "{\"typ\":\"ReloadBaseLayout\"}");
        try {
            int reloads = shadowOf(AppRun.webView(controller.get())).getReloadInvocations();
            PageWebViewShadow.LINES.clear();
            pullFiles();
            AppRun.idle(200);
            assertEquals(0, count(PageWebViewShadow.LINES, "ReloadBaseLayout"));
            assertEquals(reloads + 1, shadowOf(AppRun.webView(controller.get())).getReloadInvocations());
        } finally {
            http("DELETE", FILES_DB + "i4-reload?rev=" + rev.replaceAll(".*\"rev\":\"([^\"]+)\".*", "$1"), null);
        }
        controller.pause().stop().destroy();
    }

    private static void pullFiles() throws Exception {
        int done = count(PageWebViewShadow.LINES, "onSyncSuccessful");
        DocumentStoreManager.syncNow();
        long end = System.currentTimeMillis() + 30_000;
        while (count(PageWebViewShadow.LINES, "onSyncSuccessful") < done + 2 && System.currentTimeMillis() < end) {
            AppRun.idle(50);
        }
        assertEquals(Replicator.State.COMPLETE, DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState());
    }

    static int count(List<String> lines, String part) {
        int n = 0;
        synchronized (lines) {
            for (String line : lines) {
                if (line.contains(part)) n++;
            }
        }
        return n;
    }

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
