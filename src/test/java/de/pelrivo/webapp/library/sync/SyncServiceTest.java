/*
 * Follows the background sync from its repeating alarm to the SyncService run: the alarm's
 * schedule, the receiver's start of the service, the foreground notification, the pulls and the
 * cleanup the service does before it leaves the foreground. Each test stops any running sync and
 * clears the document stores before and after, so a replication from another test can't write into
 * its stores. The service is built with Robolectric's ServiceController from the intent the alarm
 * produced or an equal one, and each test polls until the service has stopped its foreground
 * state. The other tests cover an app start during a pull, the receiver while the activity is
 * started, and a network too slow to pull on.
 */
package de.pelrivo.webapp.library.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.cloudant.sync.replication.Replicator;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        StubServer.start().reset();
        DocumentStoreManager.cancelSync();
        DocumentStoreManager.cleanUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        DocumentStoreManager.cancelSync();
        DocumentStoreManager.cleanUp();
    }

    /**
     * With the activity gone, the repeating alarm's broadcast starts the sync service in the
     * foreground; it pulls both stores, then refreshes the copy, drops stray stores and expired
     * player states, checks the podcasts with automatic downloads and leaves the foreground.
     */
    @Test
    public void alarmStartsServiceThatPullsAndFinishesSync() throws Exception {
        // Wi-Fi makes the network usable for pulling.
        AppRun.setNetwork("wifi");
        File storeDir = Utils.getCloudantStoreFile(app);
        // A store folder with an unknown name, which the sync is expected to delete.
        assertTrue(new File(storeDir, "old_store").mkdirs());
        DocumentStoreManager.init(app, null);
        LocalDocumentStore local = DocumentStoreManager.getLocalDataStore();
        // A player state whose ts plus timeout lies long in the past, expected to be dropped as
        // expired.
        local.insertData("{\"typ\":\"player.state.progress.info\",\"ts\":1000,\"timeout\":600}", "old-progress");
        local.insertData("{\"typ\":\"autoDl\",\"autoDl\":[\"42\"]}", "7");

        SyncManager.getInstance().startSyncAlarmService(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Fires first one interval after now: 1_800_000 ms is 30 minutes.
        assertEquals(SystemClock.elapsedRealtime() + 1_800_000, alarm.triggerAtTime);
        assertEquals(1_800_000, alarm.interval);
        alarms.fireAlarm(alarm);
        AppRun.idle(20);
        // With no activity started, the alarm's broadcast starts SyncService with SYNC_ACTION.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(SyncReceiver.SYNC_ACTION, started.getAction());

        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        // The service runs in the foreground on notification channel "10002".
        assertEquals("10002", service.getLastForegroundNotification().getChannelId());
        // Up to 30 s, idling 50 ms per round, for the pulls and the cleanup to finish and the
        // foreground to end.
        long end = System.currentTimeMillis() + 30_000;
        while (!service.isForegroundStopped() && System.currentTimeMillis() < end) {
            AppRun.idle(50);
        }
        assertTrue(service.isForegroundStopped());
        // The image and file stores hold pulled data, the copy folder exists, the stray store is
        // gone and podcast 7 gained episode 43.
        assertNotNull(DocumentStoreManager.getImageDataStore().getAttachmentFromDoc("file:///img/logo.png"));
        assertNotNull(DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId("|index.html"));
        assertTrue(new File(storeDir, "data_files_copy").isDirectory());
        assertFalse(new File(storeDir, "old_store").exists());
        assertNull(local.getDoc("old-progress"));
        assertEquals(Arrays.asList("42", "43"), local.getDoc("7").get("autoDl"));
        assertEquals(1, StubServer.start().requests("/get/podcastData.php").size());
        controller.destroy();
    }

    /**
     * The app, opened while a background pull runs, ends that pull's run; after it has left, the
     * next alarm pulls again and finishes the sync.
     */
    @Test
    public void appOpenedDuringABackgroundPullLetsTheNextAlarmPull() throws Exception {
        AppRun.setNetwork("wifi");
        DocumentStoreManager.init(app, null);
        LocalDocumentStore local = DocumentStoreManager.getLocalDataStore();
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, syncIntent()).create().startCommand(0, 1);
        // MainActivity's start, before the pull's state reaches the service on the main looper
        de.pelrivo.webapp.library.Application.getInstance().onMainActivityStarted();
        // A start while the activity is started ends the running pull and leaves the foreground at
        // once.
        controller.withIntent(syncIntent()).startCommand(0, 2);
        ShadowService service = shadowOf(controller.get());
        assertTrue(service.isForegroundStopped());
        de.pelrivo.webapp.library.Application.getInstance().onMainActivityStopped();
        // The activity is gone again; the second of idling lets the ended pull settle before the
        // next start.
        AppRun.idle(1000);

        // Added after the first run ended, so its removal proves the third start ran the sync to
        // its end.
        local.insertData("{\"typ\":\"player.state.progress.info\",\"ts\":1000,\"timeout\":600}", "old-progress");
        // Start id 3 stands for the next alarm.
        controller.withIntent(syncIntent()).startCommand(0, 3);
        long end = System.currentTimeMillis() + 30_000;
        while (!service.isForegroundStopped() && System.currentTimeMillis() < end) {
            AppRun.idle(50);
        }
        assertTrue(service.isForegroundStopped());
        assertNull(local.getDoc("old-progress"));
        controller.destroy();
    }

    /** A start as SyncReceiver and SyncManager send it (the service clears the action it reads). */
    private Intent syncIntent() {
        return new Intent(app, SyncService.class).setAction(SyncReceiver.SYNC_ACTION);
    }

    /**
     * The alarm is cancelled by the same intent; the receiver leaves the service alone while the
     * activity is started; without a usable network (EDGE) the service pulls nothing.
     */
    @Test
    public void noServiceWhileActivityStartedAndNoPullOnSlowNetwork() throws Exception {
        SyncManager.getInstance().startSyncAlarmService(app);
        SyncManager.getInstance().cancelSyncAlarmService(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Cancelling with the same intent leaves no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        de.pelrivo.webapp.library.Application.getInstance().onMainActivityStarted();
        new SyncReceiver().onReceive(app, new Intent(SyncReceiver.SYNC_ACTION));
        // While the activity is started, the receiver starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        de.pelrivo.webapp.library.Application.getInstance().onMainActivityStopped();
        // The receiver ignores any action other than SYNC_ACTION.
        new SyncReceiver().onReceive(app, new Intent("other"));
        assertNull(shadowOf(app).getNextStartedService());

        // Robolectric's default network: slow mobile data
        Intent intent = new Intent(app, SyncService.class).setAction(SyncReceiver.SYNC_ACTION);
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        AppRun.idle(500);
        // On the slow network the service leaves the foreground within half a second without
        // pulling.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // PENDING: the file store's pull replicator was never started, so index.html was never
        // pulled.
        assertEquals(Replicator.State.PENDING, DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState());
        assertNull(DocumentStoreManager.getFileDataStoreWithoutCopy().getDocumentDataFromDocId("|index.html"));
        controller.destroy();
    }
}
