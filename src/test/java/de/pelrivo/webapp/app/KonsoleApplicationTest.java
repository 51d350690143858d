/*
 * Checks the state the application's start-up leaves behind. The Robolectric runner creates the
 * manifest's application class and runs its onCreate before each test, so the first test only
 * reads the result. The second test edits the package info and calls onCreate again on the same
 * instance to reach the branch for a manifest without meta-data. The checks cover the system
 * notification channels and the push library's own channel list, the timer, sync and upload
 * singletons, the connectivity filter and the first-start preference.
 */
package de.pelrivo.webapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.utils.PreferencesHelper;

import net.gotev.uploadservice.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;

/**
 * The process start as Android does it: the manifest's application class is created and its
 * onCreate runs before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class KonsoleApplicationTest {

    @Test
    public void onCreateSetsUpChannelsPushTimerSyncUploadAndFirstStart() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KonsoleApplication);
        // The static instance must be the very object the runner created, not merely one of the
        // same class.
        assertSame(app, Application.getInstance());

        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The stream channel is checked for low importance and no badge, and the sync channel by
        // its visible name.
        NotificationChannel stream = notificationManager.getNotificationChannel(Application.PUSH_STREAM_CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_LOW, stream.getImportance());
        assertFalse(stream.canShowBadge());
        assertEquals("Sync Service", notificationManager.getNotificationChannel(Application.SYNC_NOTIF_CHANNEL_ID).getName());

        BreakingPush push = BreakingPush.getInstance();
        assertTrue(push.isInitialized());
        assertSame(app, push.getContext());
        List<String> ids = new ArrayList<>();
        // The push library keeps its own channel objects, separate from the system ones, so their
        // ids are collected by hand.
        for (com.pelrivo.breakingpush.utils.NotificationChannel channel : push.getNotificationChannels()) {
            ids.add(channel.getId());
        }
        // Comparing the list's string checks both ids and their order: push_default first, then
        // silent.
        assertEquals("[push_default, silent]", ids.toString());
        // The -1 default tells a stored 0 apart from a missing key, so this passes only if
        // start-up wrote 0.
        assertEquals(0, PreferencesHelper.with(app).getInt(BreakingPush.CURRENT_PUSH_SERVICE, -1));

        assertTrue(TimerManager.getInstance().isTimerEnabled());
        assertTrue(SyncManager.getInstance().isSyncServiceEnabled());
        // The upload service's namespace is expected to be the app's package name.
        assertEquals(app.getPackageName(), UploadService.NAMESPACE);
        assertTrue(Application.getConnectionIntentFilter().hasAction("android.net.conn.CONNECTIVITY_CHANGE"));
        assertNotNull(Application.getConnectionHelper());
        // The lookup defaults to true, so this passes only if start-up stored false for the
        // first-start key.
        assertFalse(SettingsHelper.getBoolean(app, "pref_key_first_start", true));
    }

    /** A manifest without meta-data: the app starts with the timer and background sync off. */
    @Test
    public void onCreateWithoutManifestMetaDataTurnsTimerAndSyncOff() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The shadow's mutable package info drops the manifest meta-data. This must come before
        // the second onCreate call below, which then reads the changed info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // A second onCreate on the same instance. Both flags are checked after it, so neither may
        // be left on from the first run.
        app.onCreate();
        assertFalse(TimerManager.getInstance().isTimerEnabled());
        assertFalse(SyncManager.getInstance().isSyncServiceEnabled());
    }
}
