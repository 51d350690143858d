/*
 * Handles two broadcast actions: platform media-button events, which first go through the base
 * media-button receiver and then pause or resume metadata polling, periodic state saving and the
 * notification's play/stop state; and a custom metadata action, whose extras are split into player
 * flags and a remaining metadata bundle that is handed to the player. When the player service is
 * not bound, the metadata action also emits start, stop or completion tracking events. All work
 * runs inside one try block, so any exception is printed and the broadcast is otherwise dropped.
 */
package de.pelrivo.webapp.library.player.notification.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.player.notification.MediaNotification;

import org.apache.commons.lang3.StringUtils;

public class MediaActionReceiver extends MediaButtonReceiver {
    /**
     * Senders must use exactly this action string for the metadata branch below to run.
     */
    public static final String ACTION_UPDATE_METADATA = "com.pelrivo.mediaplayer.update.METADATA";
    public static final String TAG = "MediaActionReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            super.onReceive(context, intent);

            if (intent == null) {
                return;
            }

            // The outer check admits only the two handled actions; an intent carries one action,
            // so at most one of the inner branches runs.
            if (StringUtils.equalsAny(intent.getAction(), Intent.ACTION_MEDIA_BUTTON, MediaActionReceiver.ACTION_UPDATE_METADATA)) {
                if (StringUtils.equals(intent.getAction(), Intent.ACTION_MEDIA_BUTTON)) {
                    if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {

                        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event == null) {
                            return;
                        }

                        // Only pause, stop and play key codes are handled; the event's action is
                        // not read, so every delivered event with one of these codes runs its
                        // case.
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                Player.getInstance().stopMetaDataHandler();
                                PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());
                                // Pause and stop are treated alike; the notification change is
                                // posted to the looper of the thread running onReceive, so it runs
                                // after this call returns and after polling and state saving have
                                // been stopped.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaNotification.getInstance().updateForNotificationPlayStop(false);
                                    }
                                });
                                break;

                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                // Play updates the notification first, then restarts polling and
                                // the periodic state save keyed by the current metadata's urlHash.
                                MediaNotification.getInstance().updateForNotificationPlayStop(true);
                                Player.getInstance().startMetaDataHandler();
                                PlayerSaveStateHelper.getInstance().startPlayerStateUpdate(context.getApplicationContext(), Player.getInstance().getMetaData().urlHash);
                                break;
                        }
                    }
                }

                if (StringUtils.equals(intent.getAction(), MediaActionReceiver.ACTION_UPDATE_METADATA)) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // Missing extras fall back to -1 for the positions and false for the
                        // flags, except updateControls, which defaults to true.
                        long playbackPos = intent.getLongExtra("playbackPos", -1);
                        long playbackLen = intent.getLongExtra("playbackLen", -1);
                        boolean isCompleted = intent.getBooleanExtra("isCompleted", false);
                        boolean isLive = intent.getBooleanExtra("isLive", false);
                        boolean canSeek = intent.getBooleanExtra("canSeek", false);
                        boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                        boolean hasPlaylist = intent.getBooleanExtra("hasPlaylist", false);
                        boolean updateControls = intent.getBooleanExtra("updateControls", true);
                        boolean dontUpdateProgressAndNotification = intent.getBooleanExtra("dontUpdateProgressAndNotification", false);
                        String recentPlayedMediaItemId = intent.getStringExtra("recentPlayedMediaItemId");

                        // The flag keys are read first and then removed, so the bundle passed on
                        // holds only metadata fields; mediaSessionActive is removed without being
                        // read.
                        bundle.remove("playbackPos");
                        bundle.remove("playbackLen");
                        bundle.remove("isCompleted");
                        bundle.remove("isLive");
                        bundle.remove("canSeek");
                        bundle.remove("isPlaying");
                        bundle.remove("hasPlaylist");
                        bundle.remove("updateControls");
                        bundle.remove("mediaSessionActive");
                        bundle.remove("recentPlayedMediaItemId");
                        bundle.remove("dontUpdateProgressAndNotification");

                        Player.getInstance().updatePlayerMetadataAndNotification(context.getApplicationContext(), bundle, isPlaying, isLive, canSeek, hasPlaylist, updateControls, dontUpdateProgressAndNotification, recentPlayedMediaItemId);

                        // The url is read from the trimmed bundle, giving an empty string when
                        // absent.
                        String url = bundle.getString("url", "");

                        // Tracking happens here only while the service is unbound, and the branch
                        // order decides the event: playing and not completed sends start,
                        // otherwise updateControls and not completed sends stop, otherwise
                        // completed sends completion; for example isPlaying false, updateControls
                        // false and isCompleted false sends nothing.
                        if (!Player.getInstance().isServiceBound()) {
                            if (isPlaying && !isCompleted) {
                                if (Player.getInstance().isAdswizzEnabled()) {
                                    Application.getInstance().getAdswizz().onPlayerStarted(url);
                                }
                                Player.getInstance().sendQuantyooPlayStartEvent(context.getApplicationContext(), playbackPos, playbackLen);
                                Application.getInstance().getFirebaseTracker().onStreamStart(Player.getInstance().getCurrentTrackingData().getFirebaseTitle());
                            } else if (updateControls && !isCompleted) {
                                if (Player.getInstance().isAdswizzEnabled()) {
                                    Application.getInstance().getAdswizz().onPlayerStopped(url);
                                }
                                Player.getInstance().sendQuantyooPlayStopEvent(context.getApplicationContext(), playbackPos, playbackLen);
                                Application.getInstance().getFirebaseTracker().onStreamStop(Player.getInstance().getCurrentTrackingData().getFirebaseTitle());
                            } else if (isCompleted) {
                                if (Player.getInstance().isAdswizzEnabled()) {
                                    Application.getInstance().getAdswizz().onPlayerStopped(url);
                                }
                                Player.getInstance().sendQuantyooPlayCompleteEvent(context.getApplicationContext(), playbackPos, playbackLen);
                                Application.getInstance().getFirebaseTracker().onStreamStop(Player.getInstance().getCurrentTrackingData().getFirebaseTitle());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
