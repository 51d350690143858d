/*
 * Runs KonsoleWorkManager's podcast subscribe and unsubscribe work on a real WorkManager against
 * the stub server, then checks what the server received. setUp rebuilds WorkManager's singletons
 * and reports a validated Wi-Fi network so that queued work can run in this test. Unique work
 * "SUBSCRIPTION_<id>" is then polled while the looper idles. The retry test first watches the
 * run-attempt count of refused work. It then calls UnsubscribingPodcastWorker.doWork directly with
 * the attempt count set to PUSH_STATE_MAX_RETRY_COUNT to see it give up.
 */
package de.pelrivo.webapp.library.workers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.workers.podcast.UnsubscribingPodcastWorker;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class KonsoleWorkManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resetting the stub server lets the request counts asserted below count only this test's
        // calls.
        AppRun.startServers();
        StubServer.start().reset();
        app = RuntimeEnvironment.getApplication();
        // WorkManager and its constraint trackers are singletons bound to the first test's
        // application: start them afresh on this one, whose Wi-Fi is connected and validated
        // (WorkManager's CONNECTED constraint wants both on API 26+); its in-process scheduler runs
        // only in the default process, whose name Robolectric leaves out
        app.getApplicationInfo().processName = app.getPackageName();
        WorkManagerImpl.setDelegate(null);
        // The field is private, so it is cleared by reflection.
        Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        Trackers.setInstance(null);
        AppRun.setNetwork("wifi");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Subscribe and unsubscribe work for a podcast runs as unique work "SUBSCRIPTION_<id>" and
     * reaches the subscription server with the caller's fields.
     */
    @Test
    public void subscribeAndUnsubscribeReachTheServer() throws Exception {
        KonsoleWorkManager.getInstance().addSubscribePodcastWorker(app, params("7", "dev-i4"));
        assertEquals(WorkInfo.State.SUCCEEDED, waitForWork("SUBSCRIPTION_7", WorkInfo.State.SUCCEEDED).getState());
        // The server's list of subscriptions for this device now holds "7".
        assertEquals("[\"7\"]", subscriptions("dev-i4"));
        // The first recorded subscribe request carries the push key and app secret from params
        // under the fields "pk" and "as".
        Map<String, String> sent = StubServer.start().requests("/podcast/subscribe").get(0);
        assertEquals("push-i4", sent.get("pk"));
        assertEquals("secret", sent.get("as"));

        KonsoleWorkManager.getInstance().addUnsubscribePodcastWorker(app, params("7", "dev-i4"));
        // The same unique name is reused, and waitForWork reads the last WorkInfo, so it watches
        // the unsubscribe run rather than the finished subscribe.
        waitForWork("SUBSCRIPTION_7", WorkInfo.State.SUCCEEDED);
        assertEquals(1, StubServer.start().requests("/podcast/unsubscribe").size());
        assertEquals("[]", subscriptions("dev-i4"));
    }

    /**
     * A request the server refuses (400: no device or push key) is retried, up to the last
     * allowed attempt, which fails.
     */
    @Test
    public void refusedRequestIsRetried() throws Exception {
        // An empty device key and no push key make the server refuse with 400.
        Map<String, String> params = params("9", "");
        params.remove("pk");
        KonsoleWorkManager.getInstance().addSubscribePodcastWorker(app, params);
        long end = System.currentTimeMillis() + 20_000;
        WorkInfo info;
        // Polls until at least one attempt has run and the work is back to ENQUEUED for its retry,
        // or until 20 s pass. The assertions then require exactly one attempt and one request,
        // meaning the retry had not yet run.
        do {
            AppRun.idle(50);
            info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SUBSCRIPTION_9").get().get(0);
        } while ((info.getRunAttemptCount() < 1 || info.getState() != WorkInfo.State.ENQUEUED)
                && System.currentTimeMillis() < end);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertEquals(1, StubServer.start().requests("/podcast/subscribe").size());
        // Cancelled so that the queued retry cannot run during the rest of the test.
        WorkManager.getInstance(app).cancelUniqueWork("SUBSCRIPTION_9");

        // Only podcastId is listed as a request parameter, so the request lacks device and push
        // keys and is refused.
        Data input = new Data.Builder().putString("podcastId", "9")
                .putStringArray(WorkerConstants.DATA_KEY_REQUEST_PARAM_KEYS, new String[]{"podcastId"}).build();
        // The fifth argument is the run-attempt count. Setting it to PUSH_STATE_MAX_RETRY_COUNT
        // makes this the last allowed attempt.
        WorkerParameters lastAttempt = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), WorkerConstants.PUSH_STATE_MAX_RETRY_COUNT,
                Executors.newSingleThreadExecutor(), null, null, null, null);
        // doWork runs on the test thread and returns failure instead of retry.
        assertEquals(ListenableWorker.Result.failure(), new UnsubscribingPodcastWorker(app, lastAttempt).doWork());
        // A single unsubscribe request shows that the last attempt still sent its request before
        // failing.
        assertEquals(1, StubServer.start().requests("/podcast/unsubscribe").size());
    }

    /**
     * Returns a mutable map, so a test can remove an entry before handing it over.
     */
    private static Map<String, String> params(String podcastId, String dk) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(KonsoleWorkManager.SUBSCRIBE_KEY_PODCAST_ID, podcastId);
        params.put(KonsoleWorkManager.SUBSCRIBE_KEY_DEVICE_KEY, dk);
        params.put(KonsoleWorkManager.SUBSCRIBE_KEY_PUSH_KEY, "push-i4");
        params.put(KonsoleWorkManager.CONFIGURATION_KEY_APP_SECRET, "secret");
        return params;
    }

    /**
     * Returns the newest WorkInfo under the name, in whatever state it reached after 20 s, so
     * callers must assert the state themselves. If there is no work under the name, the list is
     * empty and get throws IndexOutOfBoundsException.
     */
    private WorkInfo waitForWork(String name, WorkInfo.State state) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        WorkInfo info;
        do {
            AppRun.idle(50);
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
            info = infos.get(infos.size() - 1);
        } while (info.getState() != state && System.currentTimeMillis() < end);
        return info;
    }

    /**
     * Reads the stub server's subscription list for a device with spaces removed, for example
     * ["7"].
     */
    private static String subscriptions(String dk) throws Exception {
        URL url = new URL(StubServer.start().baseUrl() + "/podcast/subscriptions?dk=" + dk);
        return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8).replace(" ", "");
    }
}
