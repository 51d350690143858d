/*
 * Plays one audio or video stream at a time through a single shared ExoPlayer and reports its
 * progress to one registered PlayerListener. A call to play builds a MediaInfos for the URL.
 * playStart then creates the player on demand, requests audio focus, prepares the media item and
 * starts it. Player events come back through the listener methods, which drop repeated states and
 * forward the rest to the listener. Focus changes pause, stop, duck or resume playback, HTTP open
 * and read failures are retried on a delayed handler, and notification alerts scale the music
 * volume until restoreVolume puts it back.
 */
package com.pelrivo.breakingpush.mediaplayer;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * NotificationPlayer
 */

public class NotificationPlayerNew implements Player.EventListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = NotificationPlayerNew.class.getSimpleName();
    /**
     * One instance is built when the class loads, and getInstance ignores its context and returns
     * it, so every caller shares all the state below.
     */
    private static NotificationPlayerNew instance = new NotificationPlayerNew();
    /**
     * Created lazily by createExoPlayer and set to null by releasePlayer, so methods either check
     * it or recreate it first.
     */
    private SimpleExoPlayer player;

    /**
     * Set only by init or initialize. restoreVolume, stop, destroy and the focus code use it
     * without a null check, so one of those two must run first.
     */
    private AudioManager mAudioManager;
    /**
     * mCurrentMediaInfos is the media asked for last, and mPlayingMediaInfos is the one
     * preparePlayer handed to the player, cleared again by stop. playAudio compares their URLs to
     * decide whether the prepared media can simply resume.
     */
    private MediaInfos mCurrentMediaInfos = null;
    private MediaInfos mPlayingMediaInfos = null;

    /**
     * True while the last play call was a notification alert, meaning the music volume is scaled
     * and restoreVolume has something to undo.
     */
    private boolean syncNotificationVolume;
    private DataSource.Factory mediaDataSourceFactory;

    /**
     * Set when a transient focus loss hits a READY player. It keeps stop from abandoning focus and
     * makes the next AUDIOFOCUS_GAIN restart playback.
     */
    private boolean mWasPlayingWhenTransientLoss;

    /**
     * Set when ducking lowered the music stream one step, so the next gain raises it one step
     * back.
     */
    private boolean mVolumeWasLowered;

    // -1 while the music volume is not scaled, so a scaled volume never replaces the saved one
    private int volumeBeforeNotificationSync = -1;

    /**
     * True whenever the player holds no prepared media for mCurrentMediaInfos: a new player, a
     * stop, an error or an ended stream. preparePlayer calls prepare only while it is set.
     */
    private boolean playerNeedsPrepare;
    /**
     * Counts consecutive HTTP failures. It is reset when playback reaches READY with
     * playWhenReady, or once the limit is passed.
     */
    private int reconnectTryCount;
    private static final int MAX_RECONNECT_TRY_COUNT = 10;
    private static final int RECONNECT_TRY_DELAY = 5000;

    // Retries preparing the player after a connection failure
    private Handler retryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Retries with playWhenReady true, and preparePlayer prepares again because
            // onPlayerError set playerNeedsPrepare.
            preparePlayer(true);
            return false;
        }
    });

    /**
     * The single listener that gets stream events. play and registerListener replace it, while
     * stopNoEvent and unregisterListener clear it.
     */
    private PlayerListener currentNotification;

    public void clean() {
        destroy();
    }

    /**
     * Holds the title, text, icons and activity class for a playback notification. This class only
     * stores it inside MediaInfos.
     */
    public static class NotifactionInfos<T extends Activity> {

        private String title;
        private String text;
        private int smallIcon;
        private Bitmap largeIcon;
        private Class<T> targetIntentClass;

        public NotifactionInfos(int smallIcon, String title, String text, Class<T> targetIntentClass) {
            this(smallIcon, null, title, text, targetIntentClass);
        }

        public NotifactionInfos(int smallIcon, Bitmap largeIcon, String title, String text, Class<T> targetIntentClass) {
            this.smallIcon = smallIcon;
            this.largeIcon = largeIcon;
            this.title = title;
            this.text = text;
            this.targetIntentClass = targetIntentClass;
        }

        public NotifactionInfos(Builder<T> builder) {
            this.title = builder.title;
            this.text = builder.text;
            this.smallIcon = builder.smallIcon;
            this.largeIcon = builder.largeIcon;
            this.targetIntentClass = builder.targetIntentClass;
        }

        /**
         * Collects the optional icons and activity class before build copies them into a
         * NotifactionInfos.
         */
        public static class Builder<T extends Activity> {
            private String title;
            private String text;
            private int smallIcon;
            private Bitmap largeIcon;
            private Class<T> targetIntentClass;

            public Builder(String title, String text) {
                this.title = title;
                this.text = text;
            }

            public Builder smallIcon(int smallIcon) {
                this.smallIcon = smallIcon;
                return this;
            }

            public Builder targetIntentClass(Class<T> targetIntentClass) {
                this.targetIntentClass = targetIntentClass;
                return this;
            }

            public Builder largeIcon(Bitmap largeIcon) {
                this.largeIcon = largeIcon;
                return this;
            }

            public NotifactionInfos build() {
                return new NotifactionInfos(this);
            }
        }
    }

    public interface PlayerListener {
        void onMetaDataUpdate(String key, String value);

        void onStreamPause();

        void onStreamStart();

        void onStreamStop();

        void onAudioTrackCreated(AudioTrack track);

        void onStreamComplete();

        void onStreamBuffering();

        void onStreamError(Exception e);
    }

    /**
     * Describes one media request. startPosition doubles as the resume point: pause, releasePlayer
     * and tryReconnect write the player position into it, and buildMediaItem turns it into the
     * clip start when the media is prepared again.
     */
    public static class MediaInfos {
        /**
         * Unique per instance and passed to the player as the media id.
         */
        private final String mediaInfoId = UUID.randomUUID().toString();
        private PlayerView playerView;
        private ViewGroup companionView;
        private String adsURL;
        private String url;
        /**
         * Marks seekable media. seek accepts the media only when this is true, focus loss pauses
         * it instead of stopping it, and playAudio can resume it without preparing it again.
         */
        private boolean needsSeek;
        private int startPosition;
        private Notification customNotification;
        private NotifactionInfos notifactionInfos;
        private boolean playInBackground;
        private boolean isLocal = false;

        public static class Builder {
            private String url;
            private boolean needsSeek;
            private int startPosition;
            private NotifactionInfos notifactionInfos;
            private boolean playInBackground;
            private boolean isLocal = false;
            private PlayerView playerView;
            private ViewGroup companionView;
            private Notification customNotification;
            private String adsURL;

            public Builder(String url) {
                this.url = url;
            }

            public Builder videoPlayerView(PlayerView view) {
                this.playerView = view;
                return this;
            }

            public Builder companionAdView(ViewGroup view) {
                this.companionView = view;
                return this;
            }

            public Builder adsURL(String url) {
                this.adsURL = url;
                return this;
            }

            public Builder needsSeek(boolean needsSeek) {
                this.needsSeek = needsSeek;
                return this;
            }

            public Builder startPosition(int startPosition) {
                this.startPosition = startPosition;
                return this;
            }

            public Builder customNotification(Notification customNotification) {
                this.customNotification = customNotification;
                return this;
            }

            public Builder notifactionInfos(NotifactionInfos notifactionInfos) {
                this.notifactionInfos = notifactionInfos;
                return this;
            }

            @Deprecated
            public Builder playInBackground(boolean playInBackground) {
                this.playInBackground = playInBackground;
                return this;
            }

            public Builder isLocal(boolean isLocal) {
                this.isLocal = isLocal;
                return this;
            }

            public MediaInfos build() {
                // An empty or null URL is rejected here, before any player sees it.
                if (StringUtils.isEmpty(url)) {
                    throw new IllegalStateException("url must be set");
                }
                return new MediaInfos(this);
            }
        }

        public MediaInfos(Builder builder) {
            this.url = builder.url;
            this.needsSeek = builder.needsSeek;
            this.startPosition = builder.startPosition;
            this.notifactionInfos = builder.notifactionInfos;
            this.playInBackground = builder.playInBackground;
            this.isLocal = builder.isLocal;
            this.playerView = builder.playerView;
            this.companionView = builder.companionView;
            this.customNotification = builder.customNotification;
            this.adsURL = builder.adsURL;
        }

        public String getUrl() {
            return url;
        }

        public NotifactionInfos getNotifactionInfos() {
            return notifactionInfos;
        }

        public PlayerView getView() {
            return playerView;
        }

        public ViewGroup getCompanionView() {
            return companionView;
        }

        public String getAdsURL() {
            return adsURL;
        }

        public boolean needsSeek() {
            return needsSeek;
        }

        public int getStartPosition() {
            return startPosition;
        }

        public void setStartPosition(int position) {
            startPosition = position;
        }

        public Notification getCustomNotification() {
            return customNotification;
        }

        public void setCustomNotification(Notification notification) {
            customNotification = notification;
        }

        public boolean playInBackground() {
            return playInBackground;
        }

        public boolean isLocal() {
            return isLocal;
        }

        @Override
        public String toString() {
            return url + " | " + needsSeek + " | ";
        }
    }

    /**
     * The context is unused, so init or initialize must run once before playing to set the
     * AudioManager.
     */
    public static NotificationPlayerNew getInstance(Context context) {
        return instance;
    }

    /**
     * Runs on the calling thread, whereas initialize posts the same work to the main thread.
     */
    public void init(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        createExoPlayer();
    }


    public void initialize(Context context) {
        PushLog.d(TAG, "Player created");
        if(Looper.getMainLooper() == null) return;
        // Posted to the main looper so the player is created on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                createExoPlayer();
            }
        });

    }

    public void play(String url, PlayerListener listener) {
        play(url, listener, false);
    }

    /**
     * Replaces whatever is playing with url for listener. With isNotificationAlert true the music
     * volume is scaled to the notification volume for this stream, and with false any earlier
     * scaling is undone first.
     */
    public void play(String url, PlayerListener listener, boolean isNotificationAlert) {
        PushLog.d(TAG, "Play - url:"+url+" isNotificationAlert:"+isNotificationAlert);
        if (StringUtils.isNotEmpty(url)) {
            if (isBuffering() || isPlaying()) {
                PushLog.d(TAG, "Play - isPreparing() || isPlaying()");
                stop(currentNotification);

                // For a normal play, the outgoing listener gets one more event chosen by whether
                // the previous stream was an alert: onStreamStart after an alert, onStreamStop
                // otherwise.
                if (!isNotificationAlert && currentNotification != null) {
                    if (syncNotificationVolume)
                        currentNotification.onStreamStart();
                    else
                        currentNotification.onStreamStop();
                }
            }

            MediaInfos.Builder builder = new MediaInfos.Builder(url);
            // A fresh MediaInfos has needsSeek false and startPosition 0, so playAudio always
            // prepares it again from the start.
            mCurrentMediaInfos = new MediaInfos(builder);
            currentNotification = listener;

            // restoreVolume must run before syncNotificationVolume is overwritten, since it acts
            // only while the flag still marks the previous stream as an alert. Two alerts in a row
            // skip it, which keeps the first saved volume.
            if (!isNotificationAlert) {
                restoreVolume();
            }
            syncNotificationVolume = isNotificationAlert;
            PushLog.d(TAG, "Play - play Internal");
            play(true);
        } else {
            PushLog.w(TAG, "Play called with an empty URL");
        }
    }

    private void stop() {
        stop(null);
    }

    /**
     * Clears the listener before stopping so stop finds no one to send onStreamStop to. Does
     * nothing unless this listener owns the playing stream.
     */
    public void stopNoEvent(PlayerListener playerListener){
        if (isPlaying(playerListener)) {
            currentNotification = null;
            stop();
        }
    }

    /**
     * A null listener stops playback unconditionally, while any other listener stops only the
     * stream it owns, and only while that stream is playing.
     */
    public void stop(PlayerListener playerListener) {
        if (player != null) {
            if (playerListener == null || isPlaying(playerListener)) {
                // Drops a scheduled reconnect so it can't restart the stream after the stop.
                retryHandler.removeMessages(1);
                if (player != null) {
                    player.stop();
                    // Focus is kept through a transient loss, so its regain restarts the stream
                    if (!mWasPlayingWhenTransientLoss) {
                        mAudioManager.abandonAudioFocus(this);
                    }

                    // player.stop leaves no prepared media, so the next play must prepare again.
                    playerNeedsPrepare = true;
                    mPlayingMediaInfos = null;

                    if (currentNotification != null) {
                        currentNotification.onStreamStop();
                    }
                }
            }
        }
    }

    /**
     * Keeps the media prepared and saves the position into startPosition, so a later prepare
     * resumes there.
     */
    private void pause() {
        if (player == null)
            return;

        if (player != null) {
            player.pause();
            if (this.mCurrentMediaInfos != null) {
                mCurrentMediaInfos.startPosition = (int) player.getCurrentPosition();
            }
            if (currentNotification != null) {
                currentNotification.onStreamPause();
            }
        }
    }

    /**
     * Puts back the music volume saved by playStart and resets the marker to -1 so the next alert
     * saves a fresh value. Does nothing when no alert scaled the volume.
     */
    public void restoreVolume() {
        if (syncNotificationVolume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeNotificationSync, 0);
            volumeBeforeNotificationSync = -1;
            syncNotificationVolume = false;
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * True only while playing and the given listener equals the current one, so a null listener is
     * never playing.
     */
    public boolean isPlaying(PlayerListener playerListener) {
        return isPlaying() && playerListener != null && currentNotification != null
                && currentNotification.equals(playerListener);
    }

    /**
     * The replaced listener is told its stream stopped, even though playback continues for the new
     * listener.
     */
    public void registerListener(PlayerListener listener) {
        if (currentNotification != null) {
            currentNotification.onStreamStop();
        }

        currentNotification = listener;
    }

    public void unregisterListener(PlayerListener listener) {
        if (currentNotification != null && listener != null && currentNotification.equals(listener)) {
            currentNotification = null;
        }
    }

    /**
     * Releases the player entirely, and the next play recreates it through createExoPlayer.
     * releasePlayer saves the start position first.
     */
    public void destroy() {
        PushLog.d(TAG, "enter destroy()");

        if (player != null) {
            if (isPlaying() && currentNotification != null) {
                currentNotification.onStreamStop();
            }

            // stop runs only when the media is ready, and it also notifies the listener.
            if (player.getPlaybackState() == Player.STATE_READY) {
                stop();
            }

            releasePlayer();
            // Nothing is left to restart when focus comes back
            mWasPlayingWhenTransientLoss = false;
            mAudioManager.abandonAudioFocus(this);
        }
    }


    private void play(boolean playWhenReady) {
        playStart(playWhenReady);
    }

    /**
     * The player must exist before playAudio reads its state. The volume is scaled after playback
     * is requested, and nothing happens when no media was ever requested.
     */
    private void playStart(boolean playWhenReady) {
        if (mCurrentMediaInfos == null)
            return;

        createExoPlayer();

        playAudio(playWhenReady);

        if (syncNotificationVolume) {
            // Scale the music volume to the current notification volume
            if (volumeBeforeNotificationSync < 0) {
                volumeBeforeNotificationSync = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            // Multiplies before dividing so integer division keeps the ratio. With notification
            // volume 5 of 7 and a music maximum of 15 this gives 5 * 15 / 7 = 10, while 5 / 7 * 15
            // would give 0. The old music volume is saved just above, unless an earlier scaling
            // saved it already, so restoreVolume can put it back.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                            * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
        }
    }

    /**
     * buildMediaItem carries the saved startPosition as the clip start, so preparing again resumes
     * from it.
     */
    private void prepare() {
        if (mCurrentMediaInfos != null
                && player != null) {
            MediaItem mediaItem = buildMediaItem(mCurrentMediaInfos);
            player.setMediaItem(mediaItem);
            player.prepare();
        }
    }

    /**
     * Without granted focus it returns early and leaves playerNeedsPrepare set, so nothing plays
     * and a later call still prepares.
     */
    private void preparePlayer(boolean playWhenReady) {

        createExoPlayer();

        if (!requestAudioFocus()) {
            return;
        }

        if (mCurrentMediaInfos != null) {
            // Skipping prepare when the media is already prepared lets a paused stream resume in
            // place.
            if (playerNeedsPrepare) {
                prepare();
                playerNeedsPrepare = false;
            }

            player.setPlayWhenReady(playWhenReady);
            mPlayingMediaInfos = mCurrentMediaInfos;
        }
    }

    /**
     * Picks how to start from the player state. Example: a paused seekable stream is READY with
     * the same URL in both MediaInfos, so it only regains focus and resumes. Any other READY
     * media, an ended stream or a buffering one is prepared again.
     */
    private void playAudio(boolean playWhenReady) {

        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                // Falls through to IDLE so media still buffering is replaced by a fresh prepare.
                playerNeedsPrepare = true;
                // Don't break
            case Player.STATE_IDLE:
                preparePlayer(playWhenReady);
                break;
            case Player.STATE_READY:
                if (mCurrentMediaInfos != null
                        && mPlayingMediaInfos != null
                        && mCurrentMediaInfos.needsSeek
                        && this.mCurrentMediaInfos.url.equalsIgnoreCase(this.mPlayingMediaInfos.url)) {
                    if (requestAudioFocus()) {
                        player.setPlayWhenReady(playWhenReady);
                        mPlayingMediaInfos = mCurrentMediaInfos;
                    }
                } else {
                    if (mCurrentMediaInfos != null && mCurrentMediaInfos.needsSeek) {
                        // Rewinds seekable media before it is prepared again.
                        player.seekTo(0);
                    }

                    playerNeedsPrepare = true;
                    preparePlayer(playWhenReady);
                }
                break;
            case Player.STATE_ENDED:
                playerNeedsPrepare = true;
                preparePlayer(playWhenReady);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the player once and reuses it afterwards. Each call still attaches the player to the
     * current media's view, if one was given.
     */
    private void createExoPlayer() {
        if (player == null) {

            Context context = BreakingPush.getInstance().getContext();
            // The data source factory sends a user agent built from the app name.
            mediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)));
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(mediaDataSourceFactory);

            player = new SimpleExoPlayer.Builder(BreakingPush.getInstance().getContext())
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build();
            // Holds wake and Wi-Fi locks while playing so a network stream keeps going with the
            // screen off.
            player.setWakeMode(C.WAKE_MODE_NETWORK);

            player.addListener(this);
            // Calls from a thread other than the player's are logged instead of throwing.
            player.setThrowsWhenUsingWrongThread(false);
            // A new player has no media yet.
            playerNeedsPrepare = true;
        }
        if (mCurrentMediaInfos != null && mCurrentMediaInfos.playerView != null) {
            mCurrentMediaInfos.playerView.setPlayer(player);
        }
    }

    /**
     * Saves the position into the current MediaInfos before release, so a later start of the same
     * object can resume there.
     */
    private void releasePlayer() {
        if (player != null) {
            if (mCurrentMediaInfos != null) {
                mCurrentMediaInfos.startPosition = (int) player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
    }

    private MediaItem buildMediaItem(MediaInfos mediaInfos) {
        if (StringUtils.isEmpty(mediaInfos.url))
            return null;

        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(mediaInfos.url)
                .setTag(mediaInfos)
                .setMediaId(mediaInfos.mediaInfoId);

        // A negative startPosition skips clipping. After a pause at 42000 ms the clip starts at
        // 42000, while a new MediaInfos with 0 starts at the beginning.
        if (mediaInfos.startPosition >= 0) {
            builder.setClipStartPositionMs(mediaInfos.startPosition);
        }
        return builder.build();
    }



    // ExoPlayer.EventListener methods

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Both callbacks read the other half of the state from the player and share
        // maybeReportPlayerState, which drops repeats.
        maybeReportPlayerState(playWhenReady, getPlaybackState());
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        maybeReportPlayerState(getPlayWhenReady(), playbackState);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Any error leaves the player unprepared, so the next start must prepare.
        playerNeedsPrepare = true;
        if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            // Open and read failures are retried or reported inside tryReconnect, and other causes
            // fall through to onStreamError.
            if (tryReconnect((Exception)error.getCause())) return;
        }

        if(currentNotification != null) {
            currentNotification.onStreamError(error);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }


    // private methods

    private boolean tryReconnect(Exception exception) {
        // Counts this failure before deciding. With the limit of 10 and a 5000 ms delay, failures
        // one to ten each schedule a retry, about 50 seconds in total. The eleventh reports
        // onStreamError and resets the count, and a successful start resets it earlier.
        reconnectTryCount++;
        // For seekable media the current position becomes the start position, so the retry resumes
        // near the break rather than from zero. Errors while reading the position are ignored.
        if (getCurrentMediaInfos() != null && getCurrentMediaInfos().needsSeek()) {
            try {
                long currentPos = player.getCurrentPosition();
                if (currentPos > 0 && getCurrentMediaInfos() != null) {
                    getCurrentMediaInfos().setStartPosition((int) currentPos);
                }
            } catch (Exception e) {
            }
        }
        if (exception instanceof HttpDataSource.HttpDataSourceException) {
            HttpDataSource.HttpDataSourceException ex = (HttpDataSource.HttpDataSourceException) exception;
            if (ex.type == HttpDataSource.HttpDataSourceException.TYPE_OPEN || ex.type == HttpDataSource.HttpDataSourceException.TYPE_READ) {
                if (reconnectTryCount <= MAX_RECONNECT_TRY_COUNT) {
                    if(currentNotification != null) {
                        currentNotification.onStreamBuffering();
                    }
                    retryHandler.sendEmptyMessageDelayed(1, RECONNECT_TRY_DELAY);
                } else {
                    reconnectTryCount = 0;
                    if(currentNotification != null) {
                        currentNotification.onStreamError(exception);
                    }
                }
                // Returns true for open and read errors whether they were retried or reported, so
                // onPlayerError doesn't report them twice.
                return true;
            }
        }
        return false;
    }

    private void maybeReportPlayerState(boolean playWhenReady, int playbackState) {
        // Reports only when either value differs from the last report, and the stored values start
        // at false and 0.
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            reportPlayerStateChange(playWhenReady, playbackState);
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    private void reportPlayerStateChange(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                break;
            case Player.STATE_READY:
                if (playWhenReady) {
                    reconnectTryCount = 0;
                    // onStreamStart is posted to the main looper, while the other events are
                    // called directly.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(currentNotification != null) {
                                currentNotification.onStreamStart();
                            }
                        }
                    });
                } else {
                    if(currentNotification != null) {
                        currentNotification.onStreamPause();
                    }
                }

                break;
            case Player.STATE_ENDED:
                // destroy releases the player, so the next play builds a new one.
                player.stop();
                destroy();
                playerNeedsPrepare = true;
                if (currentNotification != null) {
                    currentNotification.onStreamComplete();
                }
                break;
            case Player.STATE_BUFFERING:
                if (currentNotification != null) {
                    currentNotification.onStreamBuffering();
                }
                break;
        }
    }

    private boolean requestAudioFocus() {
        // Requests lasting focus on the music stream, and only a granted result lets preparePlayer
        // start.
        int result = mAudioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request full focus.
                AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restarts the current media through playStart, which requests focus again.
                // Seekable media resumes from the position that pause saved.
                if (mWasPlayingWhenTransientLoss) {
                    mWasPlayingWhenTransientLoss = false;
                    playStart(true);
                } else if (mVolumeWasLowered) {
                    mVolumeWasLowered = false;
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Seekable media is paused so it can resume later, while other media is stopped,
                // which also abandons focus.
                if (getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek) {
                    pause();
                } else {
                    stop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player == null) return;
                // Recorded before stop runs, so stop keeps focus and the later gain restarts
                // playback.
                mWasPlayingWhenTransientLoss = player.getPlaybackState() == Player.STATE_READY;
                if (getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek) {
                    pause();
                } else {
                    stop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player == null) return;
                if (player.getPlaybackState() == Player.STATE_READY) {
                    // Ducking lowers the music stream one step, and the gain case raises it back.
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    mVolumeWasLowered = true;
                }
                break;
        }
    }

    private MediaInfos getCurrentMediaInfos() {
        return mCurrentMediaInfos;
    }

    private MediaInfos getPlayingMediaInfos() {
        return mPlayingMediaInfos;
    }

    /**
     * Returns 0 without media, without a player or while the player is idle.
     */
    public long getCurrentPosition() {
        if ((mCurrentMediaInfos != null)) {
            if (player != null && player.getPlaybackState() != Player.STATE_IDLE) {
                return player.getCurrentPosition();
            }
        }
        return 0;
    }

    public long getDuration() {
        if ((mCurrentMediaInfos != null)) {
            if (player != null && player.getPlaybackState() != Player.STATE_IDLE) {
                // The player reports an unknown duration as a negative value, which is clamped
                // here to 0.
                return Math.max(0, player.getDuration());
            }
        }
        return 0;
    }

    public void seek(boolean relative, int millisecs) {
        // Seeking requires media built with needsSeek. With no media at all the check passes, and
        // the call does nothing unless something is playing.
        if ((mCurrentMediaInfos != null) && !mCurrentMediaInfos.needsSeek) {
            throw new IllegalStateException("seek is only supported, if 'needsSeek' in media infos is set to true");
        }

        if (isPlaying()) {
            if (getDuration() > 0) {
                // Clamps to the duration. Example: relative +10000 at 55000 ms of a 60000 ms
                // stream seeks to 60000.
                player.seekTo(Math.min((relative ? player.getCurrentPosition() + millisecs : millisecs), getDuration()));
            } else {
                // Without a known duration the target is not clamped, and if the seek throws the
                // player is stopped.
                try {
                    player.seekTo(relative ? player.getCurrentPosition() + millisecs : millisecs);
                } catch (Exception e) {
                    player.stop();
                }
            }
        }
    }

    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    public int getPlaybackState() {
        if (player == null) {
            // -1 stands for no player and is returned before any player state is read.
            return -1;
        }
        return player.getPlaybackState();
    }

    private boolean isBuffering() {
        // A pending retry message counts as buffering even while the player is idle.
        return (player != null)
                && (player.getPlaybackState() == Player.STATE_BUFFERING
                || retryHandler.hasMessages(1));
    }

    /**
     * The last state passed to reportPlayerStateChange, which maybeReportPlayerState uses to skip
     * repeats.
     */
    private boolean lastReportedPlayWhenReady;
    private int lastReportedPlaybackState;
}
