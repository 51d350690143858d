/*
 * Drives the download group through MainActivity and DeviceDownloadManagerShadow. The test checks
 * the DownloadManager requests that get queued, the isdownloaded answers, the progress and state
 * callbacks to the page, and deletion. A download is started by a bridge request and then moved on
 * by changing its shadowed status and size, or by finishing it with success or failure. After each
 * step the tests wait for the page's JavaScript line or query the bridge again. Each test clears
 * PageWebViewShadow.LINES first, so it only looks at its own calls.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.DeviceDownloadManagerShadow;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import stubserver.StubServer;

/**
 * The download group through MainActivity: DownloadManager requests, the "local_downloads" record,
 * the page's progress callback and deletion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, DeviceDownloadManagerShadow.class})
public class DownloadCommandsTest {

    // Both tests send their download URLs to the stub server on its default port.
    private static final String FILES = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/files/";

    @Test
    public void downloadedFileIsReportedThenDeleted() throws Exception {
        MainActivity activity = AppRun.launch().get();
        PageWebViewShadow.LINES.clear();

        assertEquals("{\"status\":\"ok\"}", AppRun.bridge(activity, "download/downloadfile",
                "{\"url\":\"" + FILES + "d1.mp3\",\"downloadID\":\"d1\",\"callback\":\"cb\",\"title\":\"Episode\"}"));
        // The bridge answers "ok" before the request reaches DownloadManager, so the test idles
        // first and only then reads the request.
        AppRun.idle(200);
        DownloadManager.Request request = DeviceDownloadManagerShadow.downloads().getRequest(0);
        assertEquals(FILES + "d1.mp3", shadowOf(request).getUri().toString());
        assertEquals("Episode", shadowOf(request).getTitle());
        // While it is queued and not finished, the download still counts as not downloaded (result
        // 0).
        assertEquals("{\"result\":0}", AppRun.bridge(activity, "download/isdownloaded", "{\"downloadID\":\"d1\"}"));

        // running while its size is unknown (-1), then 0: the progress reads 0 and the poll goes on
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setBytesSoFar(1000);
        // Waits 5.5 s with bytes known and the size still unknown, so the progress poll runs at
        // least once in that state before the size is set to 0.
        AppRun.idle(5500);
        shadowOf(request).setTotalSize(0);
        AppRun.idle(5500);
        // A negative progress would show as "p":"- in a callback line, and no line may contain
        // that, whether the size was -1 or 0.
        assertTrue(PageWebViewShadow.LINES.toString(), PageWebViewShadow.LINES.stream().noneMatch(l -> l.contains("\"p\":\"-")));

        // Finishing request 0 with true must produce the READY state. The returned file is the
        // path isdownloaded reports afterwards.
        File file = DeviceDownloadManagerShadow.finish(0, true);
        assertTrue(waitForLine("JS[local_webview] cb({\"downloadID\":\"d1\",\"state\":\"READY\"})"));
        assertEquals("{\"result\":1,\"filePath\":\"" + file.getAbsolutePath() + "\"}",
                AppRun.bridge(activity, "download/isdownloaded", "{\"downloadID\":\"d1\"}"));

        // Deleting answers an empty object, and the same ID then reads as not downloaded again.
        assertEquals("{}", AppRun.bridge(activity, "download/deletefile", "{\"downloadID\":\"d1\"}"));
        assertEquals("{\"result\":0}", AppRun.bridge(activity, "download/isdownloaded", "{\"downloadID\":\"d1\"}"));
    }

    @Test
    public void fileListEnqueuesEachAndFailureIsReported() throws Exception {
        MainActivity activity = AppRun.launch().get();
        PageWebViewShadow.LINES.clear();

        // Both entries are queued from one request, in list order, and only the second entry names
        // a callback.
        assertEquals("{\"status\":\"ok\"}", AppRun.bridge(activity, "download/downloadfiles", "{\"fileList\":["
                + "{\"url\":\"" + FILES + "d2.mp3\",\"downloadID\":\"d2\"},"
                + "{\"url\":\"" + FILES + "d3.mp3\",\"downloadID\":\"d3\",\"callback\":\"cb3\"}]}"));
        AppRun.idle(200);
        assertEquals(2, DeviceDownloadManagerShadow.downloads().getRequestCount());
        assertEquals(FILES + "d2.mp3", shadowOf(DeviceDownloadManagerShadow.downloads().getRequest(0)).getUri().toString());

        // Index 1 is the d3 request, and false makes it fail, so cb3 must report ERROR and d3
        // stays not downloaded.
        DeviceDownloadManagerShadow.finish(1, false);
        assertTrue(waitForLine("JS[local_webview] cb3({\"downloadID\":\"d3\",\"state\":\"ERROR\"})"));
        assertEquals("{\"result\":0}", AppRun.bridge(activity, "download/isdownloaded", "{\"downloadID\":\"d3\"}"));
        // A fileList that is a string and not an array gets the missing-parameter reply.
        assertEquals("{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}",
                AppRun.bridge(activity, "download/downloadfiles", "{\"fileList\":\"d4\"}"));
    }

    // Polls the recorded page lines every 100 ms for up to 10 s. It returns whether the exact line
    // has appeared, which lets the caller assert on it.
    private static boolean waitForLine(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!PageWebViewShadow.LINES.contains(line) && System.currentTimeMillis() < end) {
            AppRun.idle(100);
        }
        return PageWebViewShadow.LINES.contains(line);
    }
}
