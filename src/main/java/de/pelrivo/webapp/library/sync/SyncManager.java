/*
 * Process-wide switch for background sync: init reads a manifest meta-data flag once, and
 * startService and both startSyncAlarmService overloads return early unless that flag was true.
 * getInstance throws until init has run, so callers either call init first or check isInitialized.
 * The alarm methods build the same broadcast PendingIntent (SyncReceiver, SYNC_ACTION, request
 * code 0), which lets cancelSyncAlarmService find and cancel what startSyncAlarmService scheduled.
 * startService launches SyncService directly instead of waiting for the alarm.
 */
package de.pelrivo.webapp.library.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import de.pelrivo.webapp.library.Application;

public class SyncManager {
    private static SyncManager instance;
    private boolean syncServiceEnabled = false;

    /**
     * A missing meta-data bundle or an unknown package name both yield false, so sync stays off
     * unless the manifest enables it.
     */
    private static boolean readBackgroundSyncFlag(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Bundle bundle = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle == null) return false;
            return bundle.getBoolean("com.pelrivo.library.BACKGROUND_SYNC_ENABLED", false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static SyncManager getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("SyncManager is not initialized");
        }
        return instance;
    }

    /**
     * Each call replaces the instance and reads the flag again.
     */
    public static void init(Context context) {
        instance = new SyncManager();
        instance.syncServiceEnabled = readBackgroundSyncFlag(context);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public void cancelSyncAlarmService(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmServiceIntent = new Intent(context, SyncReceiver.class);
        alarmServiceIntent.setAction(SyncReceiver.SYNC_ACTION);
        // FLAG_NO_CREATE returns null when no matching alarm intent exists, and then there is
        // nothing to cancel.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, alarmServiceIntent, PendingIntent.FLAG_NO_CREATE);
        if (alarmIntent != null && alarmMgr != null) alarmMgr.cancel(alarmIntent);
    }

    public boolean isSyncServiceEnabled() {
        return syncServiceEnabled;
    }

    public void startService(Context context) {
        if (!syncServiceEnabled) return;
        Intent syncServiceIntent = new Intent(context, SyncService.class);
        syncServiceIntent.setAction(SyncReceiver.SYNC_ACTION);
        context.startService(syncServiceIntent);
    }

    public void startSyncAlarmService(Context context, long firstRunInMs, long interval) {
        if (!syncServiceEnabled) return;
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) return;
        Intent alarmServiceIntent = new Intent(context, SyncReceiver.class);
        alarmServiceIntent.setAction(SyncReceiver.SYNC_ACTION);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, alarmServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // firstRunInMs is an absolute elapsed-realtime trigger time, not a delay; the alarm wakes
        // the device and then repeats every interval milliseconds.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstRunInMs, interval, alarmIntent);
    }

    public void startSyncAlarmService(Context context) {
        if (!syncServiceEnabled) return;
        // Example: with elapsedRealtime at 10,000 and an interval of 3,600,000, the first
        // broadcast fires at 3,610,000 and then repeats every 3,600,000.
        long firstRunInMs = SystemClock.elapsedRealtime() + Application.getResourceHelper().getBGSyncInterval();
        long interval = Application.getResourceHelper().getBGSyncInterval();
        startSyncAlarmService(context, firstRunInMs, interval);
    }
}
