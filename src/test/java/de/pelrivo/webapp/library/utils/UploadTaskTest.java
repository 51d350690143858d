/*
 * Checks that an upload built from a form field and a file, both named with non-ASCII characters,
 * arrives at the stub server unchanged and ends with a single success callback. The test writes a
 * 30000-byte file into the app's cache and registers a listener that records every outcome. It
 * then polls until the listener has fired and compares what the server recorded for "/upload".
 */
package de.pelrivo.webapp.library.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.pelrivo.webapp.library.testing.AppRun;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    /**
     * A form field and a file name with non-ASCII characters reach the server as written.
     */
    @Test
    public void fieldsAndFileReachTheServer() throws Exception {
        StubServer.start().reset();
        Application app = RuntimeEnvironment.getApplication();
        // The name holds umlauts, a sharp s and a euro sign, so the multipart file name must keep
        // its encoding to match file.getName() on the server side.
        File file = new File(app.getCacheDir(), "Gr\u00fc\u00dfe \u20ac.jpg");
        Files.write(file.toPath(), new byte[30000]);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("title", "Gr\u00fc\u00dfe \u20ac");
        // Synchronized because the listener may be called off the test thread while the loop below
        // reads the list.
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        UploadTask task = new UploadTask(app, "u1", fields, StubServer.start().baseUrl() + "/upload");
        task.registerResultListener(new UploadTask.IUploadResult() {
            @Override
            public void onUploadSuccess(String uploadId, String url) {
                results.add("success " + uploadId);
            }

            @Override
            public void onUploadFailure(String uploadId, String msg) {
                results.add("failure " + msg);
            }

            @Override
            public void onUploadCanceled(String uploadId) {
                results.add("canceled");
            }
        });
        task.execute(new UploadTask.UploadData(file.getAbsolutePath()));
        // Waits at most 100 rounds of 100 ms, about 10 s, and stops as soon as any of the three
        // callbacks has added a line.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            AppRun.idle(100);
        }

        // Exactly one entry is allowed, so a failure or cancel after the success would also fail
        // here.
        assertEquals(Collections.singletonList("success u1"), results);
        // The server's record maps form field names to values; the file part shows up as "file"
        // (its name) and "file.size" (its byte count as text).
        Map<String, String> sent = StubServer.start().requests("/upload").get(0);
        assertEquals("Gr\u00fc\u00dfe \u20ac", sent.get("title"));
        assertEquals(file.getName(), sent.get("file"));
        assertEquals("30000", sent.get("file.size"));
    }
}
