/*
 * Schedules, checks and cancels one sleep-timer alarm that fires a broadcast to TimerReceiver, and
 * records its deadline and state in settings. init must run before getInstance, which throws
 * otherwise. init reads the manifest flag once, and while that flag is false the set and remove
 * methods return without acting. Each method builds the same broadcast intent with request code 0,
 * so setting, checking and removing all address one shared PendingIntent. The stored state string
 * becomes ELAPSING on set and NO_TIMER on remove.
 */
package de.pelrivo.webapp.library.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import de.pelrivo.webapp.library.utils.SettingsHelper;

public class TimerManager {
    private static TimerManager instance;
    /**
     * Stays false until init reads the meta-data, so a fresh instance starts with the timer off.
     */
    private boolean timerEnabled = false;

    public static final String SLEEP_TIMER_KEY = "player.sleep.time";
    public static final String SLEEP_TIMER_STATE = "player.sleep.timer.state";

    private TimerManager() {
        // private constructor
    }

    /**
     * Throws instead of creating an instance lazily, because the enable flag can only be read
     * through the Context passed to init.
     */
    public static TimerManager getInstance() {
        if (instance == null)
            throw new UnsupportedOperationException("TimerManager is not initialized");
        return instance;
    }

    public static void init(Context context) {
        // Calling init again replaces the instance and rereads the flag.
        instance = new TimerManager();
        instance.timerEnabled = readTimerEnabledMetadata(context);
    }

    private static boolean readTimerEnabledMetadata(Context context) {
        try {
            // The enable flag comes from the app's manifest meta-data. An absent bundle or key
            // reads as false, and so does an unknown package, so the timer stays off then.
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = ai.metaData;
            if (bundle == null) return false;
            return bundle.getBoolean("com.pelrivo.library.PLAYER_TIMER_ENABLED", false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns the absolute elapsed-realtime deadline in milliseconds that setSleepTimer stored,
     * not the duration.
     */
    public long getTimerFromSharedPrefs(Context mContext) {
        return SettingsHelper.getLong(mContext, SLEEP_TIMER_KEY);
    }

    public boolean isSleepTimerActive(Context mContext) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am == null)
            return false;
        Intent intent = new Intent(mContext, TimerReceiver.class);
        // FLAG_NO_CREATE only looks up an existing matching PendingIntent and yields null if none
        // exists, so this checks for a registered alarm without creating one.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
        return pending != null;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public void removeSleepTimer(Context mContext) {
        if (!timerEnabled) // disabled by app configuration
            return;
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am == null)
            return;
        Intent intent = new Intent(mContext, TimerReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            am.cancel(pending);
            // Cancelling the PendingIntent as well as the alarm makes later FLAG_NO_CREATE lookups
            // return null, so isSleepTimerActive then reads false.
            pending.cancel();
        }
        // The stored deadline and state are cleared even when no alarm was found.
        TimerManager.getInstance().removeTimerFromSharedPrefs(mContext);
        SettingsHelper.set(mContext, TimerManager.SLEEP_TIMER_STATE, "NO_TIMER");

    }

    public void removeTimerFromSharedPrefs(Context mContext) {
        SettingsHelper.delete(mContext, SLEEP_TIMER_KEY);
    }


    public void setSleepTimer(Context mContext, int timerInSeconds) {
        if (!timerEnabled) // disabled by app configuration
            return;
        // Durations of 60 seconds or less are ignored; 61 is the smallest accepted.
        if (timerInSeconds <= 60)
            return;
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am == null)
            return;
        Intent intent = new Intent(mContext, TimerReceiver.class);
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent, so a new timer replaces any earlier
        // alarm instead of adding a second.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The 1000L literal makes the product a long, so large second counts cannot overflow int.
        // For example, 900 seconds at an elapsedRealtime of 50,000 gives a deadline of 950,000 ms.
        long time = SystemClock.elapsedRealtime() + timerInSeconds * 1000L;
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pending);
        setTimerInSharePrefs(mContext, time);
        SettingsHelper.set(mContext, TimerManager.SLEEP_TIMER_STATE, "ELAPSING");
    }

    public void setTimerInSharePrefs(Context mContext, long time) {
        SettingsHelper.set(mContext, SLEEP_TIMER_KEY, time);
    }
}
