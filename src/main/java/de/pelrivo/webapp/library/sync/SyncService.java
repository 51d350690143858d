/*
 * Runs a background pull of the file and image document stores as a foreground service, then a
 * podcast update check. onStartCommand gathers podcast ids from intents into pendingPodcastIds and
 * posts the sync notification. When the main activity is up, it checks those ids at once.
 * Otherwise it resets both pull replicators, observes their state and starts the pull if the
 * network is fast enough. Every state change goes to handleReplicatorStates, which finishes once
 * both stores are complete or tears down on error or stop. syncRunning stops a second start from
 * launching another pull.
 */
package de.pelrivo.webapp.library.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import com.cloudant.sync.replication.Replicator;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.podcasts.PodcastsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SyncService extends LifecycleService {
    private SyncDocumentStore fileDataStore = null;
    private SyncDocumentStore imageDataStore = null;
    /**
     * Ids wait here until an update check consumes them; the list is created in onCreate and
     * nulled in onDestroy.
     */
    private List<String> pendingPodcastIds = null;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set when syncNow is called; cleared when handleReplicatorStates reaches a final state, on
     * the main-activity path, or when there is no network.
     */
    private AtomicBoolean syncRunning = null;

    /**
     * A null or empty list checks every podcast, and a non-empty one checks only those ids. A
     * disabled checker drops the foreground notification instead. The check notification reuses id
     * Integer.MAX_VALUE and so replaces the sync notification.
     */
    private void runPodcastUpdateCheck(List<String> podcastIds) {
        PodcastUpdateChecker podcastUpdateChecker = Application.getResourceHelper().getAppPodcastUpdateChecker();
        if (!podcastUpdateChecker.isPodcastUpdateCheckerEnabled()) {
            this.stopForeground(true);
            return;
        }
        this.showPodcastCheckNotification(this);
        PodcastsManager.getInstance().updatePendingDownloadsStatusInLocalDB(this);
        if (podcastIds != null && podcastIds.size() > 0) {
            // podcast update check.
            podcastUpdateChecker.checkForPodcastUpdates(this, podcastIds);
        } else {
            // check all podcasts for updates
            podcastUpdateChecker.checkForPodcastUpdates(this);
        }
    }

    /**
     * Both observer callbacks land here and read both stores' current pull states, ignoring the
     * passed state. Example: file COMPLETE with image still running matches neither branch, so
     * nothing happens until the image store changes again.
     */
    private void handleReplicatorStates() {
        Replicator.State fileStoreState = DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState();
        Replicator.State imageStoreState = DocumentStoreManager.getImageDataStore().getPullReplicatorState();
        if (fileStoreState == Replicator.State.COMPLETE
                && imageStoreState == Replicator.State.COMPLETE) {
            // Observers go before the resets, so later state changes, including any from the
            // resets, no longer reach this handler.
            this.removeStateObservers();
            this.fileDataStore.resetPullReplicator();
            this.imageDataStore.resetPullReplicator();
            this.finishSync();
            syncRunning.set(false);
            return;
        } else if (fileStoreState == Replicator.State.ERROR
                || imageStoreState == Replicator.State.ERROR
                || fileStoreState == Replicator.State.STOPPED
                || imageStoreState == Replicator.State.STOPPED
                || fileStoreState == Replicator.State.STOPPING
                || imageStoreState == Replicator.State.STOPPING
        ) {
            this.removeStateObservers();
            if (DocumentStoreManager.isAvailable()) {
                if (!Application.getInstance().isMainActivityStarted()) {
                    DocumentStoreManager.cancelSync();
                    DocumentStoreManager.cleanUp();
                }
            }
            syncRunning.set(false);
            // Unlike the complete path, no podcast check runs here, so pendingPodcastIds keep
            // their ids for the next start.
            stopForeground(true);
        }
    }

    private Notification createSyncNotification() {
        // The podcast-check notification reuses this builder without calling setWhen, so it keeps
        // the timestamp set here.
        notificationBuilder
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.sync_notification_title))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);
        return notificationBuilder.build();
    }

    private Notification createPodcastCheckNotification() {
        notificationBuilder
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.podcast_check_notification_title))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);
        return notificationBuilder.build();
    }


    private void finishSync() {
        DocumentStoreManager.refreshFileStoreCopy(this.getApplicationContext());
        Application.getInstance().getDatabaseConfig().deleteOldDatabases(this.getApplicationContext());
        PlayerSaveStateHelper.deleteExpiredPlayInfoStates(this, DocumentStoreManager.getLocalDataStore());
        // A copy is passed so the clear below cannot touch the list handed over; with no pending
        // ids the check covers all podcasts.
        this.runPodcastUpdateCheck(new ArrayList<>(this.pendingPodcastIds));
        this.pendingPodcastIds.clear();
    }

    /**
     * Any connected or connecting non-mobile network counts; a mobile one counts only if its
     * subtype is not slow. Example: mobile on EDGE gives false, mobile on LTE gives true, Wi-Fi
     * gives true.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) return false;
        if (activeNetworkInfo.isConnectedOrConnecting()) {
            if (activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE) return true;
            return !isSlowNetworkType(activeNetworkInfo.getSubtype());
        }
        return false;
    }

    // mobile network types considered too slow for a background sync
    private static boolean isSlowNetworkType(final int networkType) {
        // NETWORK_TYPE_UNKNOWN counts as slow, so a mobile link that reports no subtype is
        // rejected.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
        }
        return false;
    }

    private void onDataStoreState(SyncDocumentStore.State state) {
        this.handleReplicatorStates();
    }

    private void onImageStoreState(SyncDocumentStore.State state) {
        this.handleReplicatorStates();
    }

    /**
     * Observers were registered with this service as lifecycle owner, so removing by owner drops
     * the ones this service added.
     */
    private void removeStateObservers() {
        if (this.fileDataStore != null) this.fileDataStore.getState().removeObservers(this);
        if (this.imageDataStore != null) this.imageDataStore.getState().removeObservers(this);
    }

    private void showPodcastCheckNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.notify(Integer.MAX_VALUE, this.createPodcastCheckNotification());
    }


    @Nullable
    @Override
    public IBinder onBind(@NotNull Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationBuilder = new NotificationCompat.Builder(this, Application.SYNC_NOTIF_CHANNEL_ID);
        this.pendingPodcastIds = new ArrayList<>();
        this.syncRunning = new AtomicBoolean(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.removeStateObservers();
        this.fileDataStore = null;
        this.imageDataStore = null;
        this.pendingPodcastIds.clear();
        this.pendingPodcastIds = null;
        this.syncRunning = null;
        this.notificationBuilder = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Every path returns START_STICKY; a sticky restart delivers a null intent, which does
        // nothing here.
        if (intent == null) return START_STICKY;
        if (!StringUtils.equalsIgnoreCase(intent.getAction(), SyncReceiver.SYNC_ACTION)) {
            return START_STICKY;
        }
        String podcastId = intent.getStringExtra("podcastId");
        // A missing or empty id is ignored; a repeated id is added again.
        if (StringUtils.isNotEmpty(podcastId)) this.pendingPodcastIds.add(podcastId);
        intent.removeExtra("podcastId");
        intent.setAction(null);

        // startForeground runs before any early return. The main-activity path and the no-network
        // path then stop it, and a running or started pull leaves that to handleReplicatorStates.
        this.startForeground(Integer.MAX_VALUE, this.createSyncNotification());

        // With the main activity up no background pull runs; pending ids are checked at once, and
        // an empty list is skipped rather than widened to all podcasts.
        if (Application.getInstance().isMainActivityStarted()) {
            this.removeStateObservers();
            if (this.pendingPodcastIds.size() > 0) {
                this.runPodcastUpdateCheck(new ArrayList<>(this.pendingPodcastIds));
            }
            this.pendingPodcastIds.clear();
            // The observers are gone, so a background pull's run ends here
            syncRunning.set(false);
            this.stopForeground(true);
            return START_STICKY;
        }
        // A pull is already in flight; the id just added waits in pendingPodcastIds for
        // finishSync.
        if (syncRunning.get()) {
            return START_STICKY;
        }

        this.removeStateObservers();

        DocumentStoreManager.init(getApplicationContext(), null);
        this.fileDataStore = DocumentStoreManager.getFileDataStoreWithoutCopy();
        this.imageDataStore = DocumentStoreManager.getImageDataStore();
        this.fileDataStore.resetPullReplicator();
        this.imageDataStore.resetPullReplicator();
        // Removal runs again after the resets, so only the two observers added next are attached
        // when the pull starts.
        this.removeStateObservers();

        this.fileDataStore.getState().observe(this, this::onDataStoreState);
        this.imageDataStore.getState().observe(this, this::onImageStoreState);

        // Observers are attached before syncNow so no early state change is missed; without a
        // usable network everything is undone and the notification dropped.
        if (isNetworkAvailable(this)) {
            DocumentStoreManager.syncNow();
            syncRunning.set(true);
        } else {
            this.removeStateObservers();
            syncRunning.set(false);
            stopForeground(true);
        }
        return START_STICKY;
    }
}
