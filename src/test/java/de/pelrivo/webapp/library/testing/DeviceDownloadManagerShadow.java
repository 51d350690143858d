/*
 * Makes Robolectric's DownloadManager behave like a device's for the app's downloads. enqueue
 * marks each new request before Robolectric records it. Later, a test passes the id it got to
 * finish, which fetches the file, sets the final sizes and status, and sends the completion
 * broadcast. downloads() reaches the recorded requests for both finish and the tests, and
 * resetDownloads clears them between tests.
 */
package de.pelrivo.webapp.library.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A new download reads as pending of unknown size (-1), as DownloadManager reports it; Robolectric's
 * shadow leaves both 0. {@link #finish} ends a download as the DownloadManager does.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManagerShadow extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        // Both are set on the request before super.enqueue stores it, so the first query after
        // enqueue already reads them.
        shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
        shadowOf(request).setTotalSize(-1);
        return super.enqueue(request);
    }

    @Resetter
    public static void resetDownloads() {
        ShadowDownloadManager.reset();
    }

    public static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The file fetched to its destination (when ok), the status, the completion broadcast.
     */
    public static File finish(long id, boolean ok) throws Exception {
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads().getRequest(id));
        File target = new File(download.getDestination().getPath());
        if (ok) {
            // The destination's folder may not exist yet, and the copy below would fail without
            // it.
            target.getParentFile().mkdirs();
            // The source is opened with java.net.URL, so the request's URI must be one the JVM
            // itself can fetch.
            try (InputStream source = new URL(download.getUri().toString()).openStream()) {
                Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Total and bytes so far both take the file's length, so a query reads complete, for
            // example 2048 of 2048 bytes.
            download.setTotalSize(target.length());
            download.setBytesSoFar(target.length());
        }
        // On failure no file is written and the total size stays the -1 set at enqueue.
        download.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the main looper so the app's receiver has handled the broadcast before the test
        // goes on.
        AppRun.idle(200);
        return target;
    }
}
