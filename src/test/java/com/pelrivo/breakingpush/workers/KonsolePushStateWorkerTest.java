/*
 * Follows a push's state report from start to end. A push through KonsoleMessagingService enqueues
 * a KonsolePushStateWorker tagged with TAG; the test finds it through WorkManager's database and
 * runs doWork directly with hand-built WorkerParameters. It then checks the request the stub
 * server recorded for that push id. Other cases cover reporting turned off and the retry limit,
 * using a subclass that points the worker at a path the server does not serve.
 */
package com.pelrivo.breakingpush.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.KonsoleMessagingService;
import com.pelrivo.breakingpush.smartnotification.SmartNotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.StubServer;

/**
 * The push state as the console gets it: a push through the messaging service enqueues the work,
 * and the worker WorkManager builds from it posts to the console (the stub server).
 */
@RunWith(RobolectricTestRunner.class)
public class KonsolePushStateWorkerTest {

    /**
     * Used both to look up the enqueued works and to cancel them in tearDown.
     */
    private static final String TAG = "KonsolePushStateWorker";
    /**
     * One static thread serves the Room queries in enqueued and acts as the workers' background
     * executor in parameters.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.start();
        resetManager();
    }

    @After
    public void tearDown() throws Exception {
        // Cancels this test's works, so their ENQUEUED entries do not show up in the next test's
        // queries.
        WorkManager.getInstance(app).cancelAllWorkByTag(TAG);
        // Restores the resource default, because the BreakingPush instance keeps the changed
        // setting across tests.
        BreakingPush.getInstance().setSendStateEnabled(app.getResources().getBoolean(com.pelrivo.breakingpush.R.bool.enable_push_state));
        resetManager();
    }

    private static void resetManager() throws Exception {
        Field instance = SmartNotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void push(String pid) {
        Map<String, String> data = new HashMap<>();
        data.put("typ", "text");
        data.put("message", "M");
        // Each test uses a random pid, so works and console records from other tests never match.
        data.put("pid", pid);
        Robolectric.buildService(KonsoleMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("test@fcm.googleapis.com").setData(data).build());
    }

    /** The inputs of the enqueued state works of this push id. */
    private List<Data> enqueued(String pid) throws Exception {
        // Room refuses queries on the main thread
        return background.submit(() -> {
            List<Data> inputs = new ArrayList<>();
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(TAG).get()) {
                // WorkInfo does not expose a work's input data, so it is read from the work spec
                // in WorkManager's internal database.
                Data input = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                        .getWorkSpec(info.getId().toString()).input;
                // Only works that are still waiting count, and only those for this pid.
                if (pid.equals(input.getString("pid")) && info.getState() == WorkInfo.State.ENQUEUED) {
                    inputs.add(input);
                }
            }
            return inputs;
        }).get();
    }

    private static WorkerParameters parameters(Data input, int runAttemptCount) {
        // runAttemptCount sets the attempt that the worker sees, which lets tests simulate
        // retries; the other collaborators are left null.
        return new WorkerParameters(UUID.randomUUID(), input, Collections.singleton(TAG),
                new WorkerParameters.RuntimeExtras(), runAttemptCount, background, null, null, null, null);
    }

    private Map<String, String> lastConsoleRecord(String pid) {
        Map<String, String> last = null;
        // Keeps the last matching request, so an earlier request with the same pid is ignored.
        for (Map<String, String> record : StubServer.start().requests("/push/pushstate")) {
            if (pid.equals(record.get("pid"))) {
                last = record;
            }
        }
        return last;
    }

    @Test
    public void receivedPushIsReportedToTheConsole() throws Exception {
        String pid = "p-" + UUID.randomUUID();
        push(pid);

        List<Data> inputs = enqueued(pid);
        assertEquals(1, inputs.size());
        // The worker runs directly on this thread instead of through WorkManager's scheduling.
        ListenableWorker.Result result = new KonsolePushStateWorker(app, parameters(inputs.get(0), 0)).doWork();

        assertEquals(ListenableWorker.Result.success(), result);
        Map<String, String> record = lastConsoleRecord(pid);
        assertNotNull(record);
        assertEquals("POST", record.get("_method"));
        assertEquals("received", record.get("state"));
        // The "dk" field matches the configuration value that BreakingPush holds.
        assertEquals(BreakingPush.getInstance().getConfiguration("dk"), record.get("dk"));
        assertTrue(record.get("app_id").length() > 0);
        assertTrue(record.get("as").length() > 0);
    }

    @Test
    public void stateIsSentOnlyWhenEnabledAndRetriedUntilTheLimit() throws Exception {
        String pid = "p-" + UUID.randomUUID();
        // With state reporting off, a push enqueues no state work.
        BreakingPush.getInstance().setSendStateEnabled(false);
        push(pid);
        assertTrue(enqueued(pid).isEmpty());

        // A console that does not answer 2xx: retried until the twelfth run, then given up
        Data input = new Data.Builder().putString("pid", pid).putString("state", "opened")
                .putStringArray("request_keys", new String[]{"pid", "state"}).build();
        // At attempt 11 the failed request is retried; at attempt 12 the worker gives up with
        // failure.
        assertEquals(ListenableWorker.Result.retry(), new UnservedPath(app, parameters(input, 11)).doWork());
        assertEquals(ListenableWorker.Result.failure(), new UnservedPath(app, parameters(input, 12)).doWork());
    }

    private static class UnservedPath extends KonsolePushStateWorker {
        UnservedPath(@NonNull Application context, @NonNull WorkerParameters parameters) {
            super(context, parameters);
        }

        /**
         * getConsolePath is package-private, so this subclass must live in the workers package to
         * override it.
         */
        @Override
        String getConsolePath() {
            return "/unknown";
        }
    }
}
