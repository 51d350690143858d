/*
 * Runs when the sleep-timer alarm fires. It tells the web page the timer elapsed, clears the timer
 * record through TimerManager, and then pauses playback. A bound player service is paused
 * directly; otherwise the service is started in the foreground with a media-button pause key
 * event, and the metadata handler, state updates and notification are stopped here.
 */
package de.pelrivo.webapp.library.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context mContext, Intent intent) {
        // The application context is passed on instead of the receiver context, which lasts only
        // for this call.
        mContext = mContext.getApplicationContext();
        // getInstance throws if TimerManager.init has not run in this process.
        if (!TimerManager.getInstance().isTimerEnabled()) // disabled by app configuration
            return;

        if (JavaScriptDispatcher.getInstance() != null)
            JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage("ELAPSED", 0L);
        // Runs before pausing, so the stored state already reads NO_TIMER when playback stops.
        TimerManager.getInstance().removeSleepTimer(mContext);
        if (Player.getInstance().isServiceBound()) {
            // Only a playing stream is paused; an already paused one is left alone.
            if (Player.getInstance().isPlaying()) {
                Player.getInstance().pauseStream();
            }
        } else {
            //start service and invoke pause
            Intent pauseIntent = new Intent(mContext, ExoPlayerService.class);
            pauseIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
            pauseIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            ContextCompat.startForegroundService(mContext, pauseIntent);
            Player.getInstance().stopMetaDataHandler();
            PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(mContext);
            MediaNotification.getInstance().updateForNotificationPlayStop(false);
        }

    }


}
