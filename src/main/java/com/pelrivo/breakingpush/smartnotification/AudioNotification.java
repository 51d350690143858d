package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.Map;

/**
 * Notification with a play/stop button for an audio stream, played by the shared
 * NotificationPlayerNew. An alert push ("alert" = "1") starts playing on arrival and is only
 * posted once the stream starts or fails.
 */
public class AudioNotification extends SmartNotification implements NotificationPlayerNew.PlayerListener {
    private static final String TAG = AudioNotification.class.getSimpleName();

    private final String audioURL;

    public AudioNotification(Context context, int recoveredID, Map<String, String> data) {
        super(context, recoveredID, data);
        this.audioURL = data.get(NotificationConstants.DATA_KEY_AUDIO_URL);
        NotificationPlayerNew.getInstance(context).init(context);

        if (recoveredID == -1 && "1".equals(data.get(NotificationConstants.DATA_KEY_ALERT))) {
            this.putNotificationOnAlertStart = true;
            NotificationPlayerNew.getInstance(context).play(audioURL, this, true);
        }
    }

    /**
     * Rebuilt on every repost, so the button always shows the current state: pause sends
     * STOP_AUDIO while playing, play sends PLAY_AUDIO otherwise.
     */
    @Override
    RemoteViews getSmallView() {
        mSmallView = new RemoteViews(context.getPackageName(), R.layout.audio_notification);
        mSmallView.setTextViewText(R.id.notification_title, title);
        mSmallView.setTextViewText(R.id.notification_message, message);

        NotificationEventInternal event = isPlaying ? NotificationEventInternal.STOP_AUDIO : NotificationEventInternal.PLAY_AUDIO;
        mSmallView.setImageViewResource(R.id.audio_play_button,
                isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

        Intent playIntent = new Intent(context, SmartNotificationActionReceiver.class);
        // The id in the action keeps each notification's pending intent distinct.
        playIntent.setAction(event.name() + "." + id);
        playIntent.putExtra(SmartNotificationManager.EXTRA_KEY_ID, id);
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mSmallView.setOnClickPendingIntent(R.id.audio_play_button, playPendingIntent);
        return mSmallView;
    }

    @Override
    public NotificationType getType() {
        return NotificationType.AUDIO;
    }

    /**
     * PLAY_AUDIO starts the stream, or stops it if this notification is playing; STOP_AUDIO stops
     * it. All other events go to the base class.
     */
    @Override
    void performAction(NotificationEventInternal action_type, String action_data) {
        NotificationPlayerNew player = NotificationPlayerNew.getInstance(context);
        if (action_type == NotificationEventInternal.PLAY_AUDIO) {
            if (player.isPlaying(this)) {
                player.stop(this);
            } else {
                player.play(audioURL, this);
            }
        } else if (action_type == NotificationEventInternal.STOP_AUDIO) {
            player.stop(this);
        } else {
            super.performAction(action_type, action_data);
        }
    }

    private void onPlaybackChanged(boolean playing) {
        PushLog.d(TAG, "onPlaybackChanged - id: " + id + " playing: " + playing);
        isPlaying = playing;
        if (!playing) {
            // an alert's stream scaled the music volume to the notification volume
            NotificationPlayerNew.getInstance(context).restoreVolume();
        }
        putNotificationOnAlertStart = false;
        putNotification();
    }

    @Override
    public void onMetaDataUpdate(String key, String value) {
    }

    @Override
    public void onStreamPause() {
        onPlaybackChanged(false);
    }

    @Override
    public void onStreamStart() {
        onPlaybackChanged(true);
    }

    @Override
    public void onStreamStop() {
        onPlaybackChanged(false);
    }

    @Override
    public void onAudioTrackCreated(AudioTrack track) {
    }

    @Override
    public void onStreamComplete() {
        onPlaybackChanged(false);
    }

    @Override
    public void onStreamBuffering() {
    }

    @Override
    public void onStreamError(Exception e) {
        PushLog.e(TAG, "onStreamError - id: " + id + " : " + e.getMessage());
        onPlaybackChanged(false);
    }
}
