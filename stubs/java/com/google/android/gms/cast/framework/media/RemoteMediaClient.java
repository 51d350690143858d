/*
 * Stand-in for Google Play services' cast framework (play-services-cast-framework): controls
 * the media of a cast session. Here it is also the stand-in device's player: it keeps the loaded
 * media, the player state and a position that runs with SystemClock.elapsedRealtime() while
 * playing. Status callbacks and progress updates come on the main looper. The device cannot
 * probe the media, so the duration is -1 (live-like) unless a run sets one with
 * setStandInStreamDuration, which the real class lacks.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaClient {
    private static long standInStreamDuration = -1L;

    private final CastSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final Map<ProgressListener, Runnable> progressListeners = new HashMap<>();

    private MediaInfo mediaInfo;
    private MediaQueueItem currentItem;
    private int playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    // the position at positionTime (elapsedRealtime); it runs on from there while playing
    private long position;
    private long positionTime;

    public abstract static class Callback {
        public void onMetadataUpdated() {
        }

        public void onStatusUpdated() {
        }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progress, long duration);
    }

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    /**
     * Duration in ms the device reports for any media it loads; -1 for live-like media.
     */
    public static void setStandInStreamDuration(long durationMs) {
        standInStreamDuration = durationMs;
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Reports (position, duration) every periodMs while media is loaded, as long as the session
     * is connected.
     */
    public boolean addProgressListener(final ProgressListener listener, final long periodMs) {
        if (listener == null || progressListeners.containsKey(listener)) {
            return false;
        }
        Runnable update = new Runnable() {
            @Override
            public void run() {
                if (!session.isConnected()) {
                    progressListeners.remove(listener);
                    return;
                }
                if (mediaInfo != null) {
                    listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                }
                handler.postDelayed(this, periodMs);
            }
        };
        progressListeners.put(listener, update);
        handler.postDelayed(update, periodMs);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        Runnable update = progressListeners.remove(listener);
        if (update != null) {
            handler.removeCallbacks(update);
        }
    }

    public long getApproximateStreamPosition() {
        if (mediaInfo == null) {
            return 0L;
        }
        long current = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            current += SystemClock.elapsedRealtime() - positionTime;
        }
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(current, duration) : current;
    }

    public long getStreamDuration() {
        return mediaInfo != null ? standInStreamDuration : 0L;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaQueueItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * LOADING at once, then PLAYING (PAUSED without autoplay) from the request's current time.
     */
    public void load(MediaLoadRequestData request) {
        final MediaInfo loaded = request.getMediaInfo();
        final boolean autoplay = request.getAutoplay() == null || request.getAutoplay();
        final long startAt = Math.max(request.getCurrentTime(), 0L);
        mediaInfo = loaded;
        currentItem = new MediaQueueItem(loaded);
        playerState = MediaStatus.PLAYER_STATE_LOADING;
        setPosition(startAt);
        notifyStatusUpdated();
        handler.post(() -> {
            if (mediaInfo != loaded || playerState != MediaStatus.PLAYER_STATE_LOADING) {
                return;
            }
            setPosition(startAt);
            playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
            notifyStatusUpdated();
        });
    }

    public void pause() {
        if (mediaInfo == null) {
            return;
        }
        setPosition(getApproximateStreamPosition());
        playerState = MediaStatus.PLAYER_STATE_PAUSED;
        notifyStatusUpdated();
    }

    public void play() {
        if (mediaInfo == null) {
            return;
        }
        setPosition(getApproximateStreamPosition());
        playerState = MediaStatus.PLAYER_STATE_PLAYING;
        notifyStatusUpdated();
    }

    public void seek(MediaSeekOptions options) {
        if (mediaInfo == null) {
            return;
        }
        long target = options.getPosition();
        long duration = getStreamDuration();
        setPosition(duration > 0 ? Math.min(target, duration) : target);
        if (options.getResumeState() == MediaSeekOptions.RESUME_STATE_PLAY) {
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
        } else if (options.getResumeState() == MediaSeekOptions.RESUME_STATE_PAUSE) {
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
        }
        notifyStatusUpdated();
    }

    /**
     * Ends playback: IDLE, no media loaded.
     */
    public void stop() {
        mediaInfo = null;
        currentItem = null;
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        setPosition(0L);
        notifyStatusUpdated();
    }

    private void setPosition(long positionMs) {
        position = positionMs;
        positionTime = SystemClock.elapsedRealtime();
    }

    private void notifyStatusUpdated() {
        handler.post(() -> {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onStatusUpdated();
            }
        });
    }
}
