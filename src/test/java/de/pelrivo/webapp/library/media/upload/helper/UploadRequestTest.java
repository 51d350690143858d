/*
 * Checks that an UploadRequest sent with a params map and no file, to a loopback port where the
 * connection fails, reports to its result listener exactly once and as a failure; the listener
 * turns each callback into a word in a shared list, the app runs for two seconds, then the list is
 * compared.
 */
package de.pelrivo.webapp.library.media.upload.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.utils.UploadTask;

@RunWith(RobolectricTestRunner.class)
public class UploadRequestTest {

    /**
     * Without a file the params go as a form POST; one that fails (nothing listens on the port)
     * reaches the result listener once, as a failure.
     */
    @Test
    public void failedFormPostIsReportedOnce() throws Exception {
        // Synchronized so the callbacks can add to the list from whatever thread they run on while
        // the test thread reads it at the end.
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        UploadRequest request = new UploadRequest();
        request.registerResultListener(new UploadTask.IUploadResult() {
            @Override
            public void onUploadSuccess(String uploadId, String url) {
                results.add("success");
            }

            @Override
            public void onUploadFailure(String uploadId, String msg) {
                results.add("failure");
            }

            @Override
            public void onUploadCanceled(String uploadId) {
                results.add("canceled");
            }
        });
        request.sendRequest(RuntimeEnvironment.getApplication(), new HashMap<>(), null, null, null, "http://127.0.0.1:1/form");
        AppRun.idle(2000);
        // A single-element list proves one failure callback and no success or cancel, where a
        // repeated report would give two entries.
        assertEquals(Collections.singletonList("failure"), results);
    }
}
