/*
 * Player is a single shared object that drives a bound ExoPlayerService for the app's web UI. It
 * turns play requests (PlayerPlayData carrying MetaData and TrackingData) into
 * ExoPlayerService.MediaInfos, adding notification, seek, bitrate and cover data, and hands them
 * to the service. It then receives the service's listener callbacks and turns them into three
 * things: state messages for the web view through JavaScriptDispatcher, MediaNotification
 * refreshes, and analytics events built from the current TrackingData. For audio streams, a
 * Handler-driven Runnable polls a metadata URL every 15 seconds and writes the title, artist and
 * cover back into the shared MetaData. startStream uses the service reference without a null
 * check, so bindService must have connected before playStream is called.
 */
package de.pelrivo.webapp.library.player;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cloudant.sync.documentstore.Attachment;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.EventLogger;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.INFOnlineModuleInterface;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.player.notification.receiver.MediaActionReceiver;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import static com.google.android.exoplayer2.Player.STATE_BUFFERING;
import static com.google.android.exoplayer2.Player.STATE_ENDED;
import static com.google.android.exoplayer2.Player.STATE_IDLE;
import static com.google.android.exoplayer2.Player.STATE_READY;

/**
 * Implements four service listener interfaces. onServiceConnected registers this instance as the
 * player, analytics and timeline listener. It is set as the ICY listener only for audio streams,
 * through the MediaInfos builder in startStream.
 */
public class Player implements ExoPlayerService.ExoPlayerListener, ExoPlayerService.IcyMetaDataListener, ExoPlayerService.PlayerAnalyticsListener, ExoPlayerService.PlayerTimelineListener {

    private static final String logTag = "Player";
    /**
     * The stream type is set by setup and reset. STREAM_TYPE_AUDIO switches on ICY metadata,
     * metadata polling, foreground-service starts and audio tracking. STREAM_TYPE_FULLSCREEN_VIDEO
     * is only read by isFullScreenVideo.
     */
    public static final int STREAM_TYPE_UNKNOWN = 0;
    public static final int STREAM_TYPE_AUDIO = 1;
    public static final int STREAM_TYPE_FULLSCREEN_VIDEO = 2;
    /**
     * Created lazily by getInstance and never cleared, so every caller shares one binding, one
     * handler and one metadata/tracking state.
     */
    private static Player instance;

    /**
     * MetaData Class
     */
    public static class MetaData {
        /**
         * MD5 of the play bundle's "url" entry. It is filled by saveLastPosition,
         * updateCurrentPlayerMetadataFromPlayBundle and updatePlayerMetadataAndNotification.
         * resumeStream passes it to PlayerSaveStateHelper as the key for progress updates.
         */
        public String urlHash = null;
        public String metaTitle;
        public String metaArtist;
        public String metaCover;
        /**
         * Holds the cover to restore when a metadata poll returns no cover. Only the six-argument
         * constructor copies metaCover into it; the other constructors leave it null.
         */
        public String metaCoverFallback;
        public String metaUrl;
        public boolean isVideo;
        /**
         * The raw bundle sent for the stream. This class reads the keys url, rememberLastPos,
         * rememberTimeout, isSeekable, hidePrevNextButtons and withAdswizz from it, and
         * JavaScriptDispatcher receives it as the current item.
         */
        public Bundle playBundle;
        /**
         * Means "show previous/next navigation", not just "has a queue". startStream and
         * updatePlayerMetadataAndNotification set it to false whenever the bundle has
         * hidePrevNextButtons, even if items are queued.
         */
        public boolean hasPlaylist;

        /**
         * Constructor keeping the cover as fallback cover
         */
        public MetaData(String metaTitle, String metaArtist, String metaCover, String metaUrl, boolean isVideo, Bundle playBundle) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCover;
            this.metaCoverFallback = metaCover;
            this.metaUrl = metaUrl;
            this.isVideo = isVideo;
            this.playBundle = playBundle;
            this.hasPlaylist = false;
        }

        /**
         * Default Constructor
         */
        public MetaData(String metaTitle, String metaArtist, String metaCover, String metaUrl, boolean isVideo, Bundle playBundle, boolean hasPlaylist) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCover;
            this.metaUrl = metaUrl;
            this.isVideo = isVideo;
            this.playBundle = playBundle;
            this.hasPlaylist = hasPlaylist;
        }

        /**
         * Empty Constructor
         */
        public MetaData() {
        }
    }

    /**
     * Tracking data of the current stream
     */
    public static class TrackingData {
        public QuantyooTrackingData quantyooTrackingData;
        public MatomoTrackingData matomoTrackingData;
        private String firebaseTitle;
        private String atinternetTitle;
        private String ivwCategory;

        public String getFirebaseTitle() {
            return firebaseTitle;
        }

        public void setFirebaseTitle(String firebaseTitle) {
            this.firebaseTitle = firebaseTitle;
        }

        public String getAtinternetTitle() {
            return atinternetTitle;
        }

        public void setAtinternetTitle(String atinternetTitle) {
            this.atinternetTitle = atinternetTitle;
        }

        public String getIvwCategory() {
            return ivwCategory;
        }

        public void setIvwCategory(String ivwCategory) {
            this.ivwCategory = ivwCategory;
        }

        public QuantyooTrackingData getQuantyooTrackingData() {
            return quantyooTrackingData;
        }

        public void setQuantyooTrackingData(QuantyooTrackingData quantyooTrackingData) {
            this.quantyooTrackingData = quantyooTrackingData;
        }

        public MatomoTrackingData getMatomoTrackingData() {
            return matomoTrackingData;
        }

        public void setMatomoTrackingData(MatomoTrackingData matomoTrackingData) {
            this.matomoTrackingData = matomoTrackingData;
        }

        /**
         * Both nested objects are created up front. Code such as getQuantyooStreamIdentifier and
         * onStreamStart can therefore dereference quantyooTrackingData and matomoTrackingData
         * without a null check.
         */
        public TrackingData() {
            this.quantyooTrackingData = new QuantyooTrackingData(null, null, null, null, false);
            this.matomoTrackingData = new MatomoTrackingData(null);
        }
    }

    /**
     * Tracking Data Class For QuantyooTrackingData
     */
    public static class QuantyooTrackingData {
        public String event;
        public String type;
        public String genre;
        public String title;
        public String artist;
        public String identifier;
        public boolean isLive;
        public String additionalParams;
        public String url;
        public String media_series_episode;
        public String media_series_name;

        public QuantyooTrackingData(String identifier, String title, String artist, String additionalParams, boolean isLive) {
            this.identifier = identifier;
            this.title = title;
            this.artist = artist;
            this.isLive = isLive;
            this.additionalParams = additionalParams;
            // Only six keys are copied, each turned into text by String.valueOf. For example,
            // {"type":"podcast","genre":7,"foo":1} gives type "podcast" and genre "7", and foo is
            // ignored. A JSON null value becomes the text "null". Malformed JSON is caught and
            // printed, leaving the parsed fields unset.
            try {
                if (StringUtils.isNotEmpty(additionalParams)) {
                    JSONObject jsonObject = new JSONObject(additionalParams);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        switch (key) {
                            case "event":
                                event = String.valueOf(jsonObject.get(key));
                                break;
                            case "type":
                                type = String.valueOf(jsonObject.get(key));
                                break;
                            case "genre":
                                genre = String.valueOf(jsonObject.get(key));
                                break;
                            case "media-series-episode":
                                media_series_episode = String.valueOf(jsonObject.get(key));
                                break;
                            case "media-series-name":
                                media_series_name = String.valueOf(jsonObject.get(key));
                                break;
                            case "url":
                                url = String.valueOf(jsonObject.get(key));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Parses the same six keys as the constructor, but does not clear fields first. A key
         * present in an earlier parameter string and missing from this one keeps its old value.
         * updatePlayerMetadataAndNotification calls this on the same object for each new item.
         */
        public void setAdditionalParams(String additionalParams) {
            this.additionalParams = additionalParams;
            try {
                if (StringUtils.isNotEmpty(additionalParams)) {
                    JSONObject jsonObject = new JSONObject(additionalParams);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        switch (key) {
                            case "event":
                                event = String.valueOf(jsonObject.get(key));
                                break;
                            case "type":
                                type = String.valueOf(jsonObject.get(key));
                                break;
                            case "genre":
                                genre = String.valueOf(jsonObject.get(key));
                                break;
                            case "media-series-episode":
                                media_series_episode = String.valueOf(jsonObject.get(key));
                                break;
                            case "media-series-name":
                                media_series_name = String.valueOf(jsonObject.get(key));
                                break;
                            case "url":
                                url = String.valueOf(jsonObject.get(key));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setLive(boolean live) {
            isLive = live;
        }

        /**
         * identifier is always put, even when null. The other keys are added only when non-empty,
         * and title and artist only for non-live streams. For example, a live stream with type
         * "radio" and genre unset gives {identifier, type}. The parsed event field is not part of
         * the payload.
         */
        public static Map<String, Object> getPayloadMap(QuantyooTrackingData data) {
            Map<String, Object> payloadMap = new HashMap<>();
            payloadMap.put("identifier", data.identifier);
            if (StringUtils.isNotEmpty(data.type)) {
                payloadMap.put("type", data.type);
            }
            if (StringUtils.isNotEmpty(data.genre)) {
                payloadMap.put("genre", data.genre);
            }
            if (StringUtils.isNotEmpty(data.media_series_episode)) {
                payloadMap.put("media-series-episode", data.media_series_episode);
            }
            if (StringUtils.isNotEmpty(data.media_series_name)) {
                payloadMap.put("media-series-name", data.media_series_name);
            }
            if (StringUtils.isNotEmpty(data.url)) {
                payloadMap.put("url", data.url);
            }
            if (!data.isLive) {
                payloadMap.put("title", data.title);
                payloadMap.put("artist", data.artist);
            }
            return payloadMap;
        }
    }

    /**
     * Tracking Data Class For Matomo
     */
    public static class MatomoTrackingData {
        public String action;
        public String name;
        public String category;
        public Float value;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public Float getValue() {
            return value;
        }

        public void setValue(Float value) {
            this.value = value;
        }

        public MatomoTrackingData(String trackingData) {
            // Reads action, name, category and value. If SubCommandInterface.convertToFloat throws
            // for value, value becomes 0f instead of staying null. For example,
            // {"action":"play","value":"x"} gives action "play" and value 0 when the conversion
            // fails. Malformed JSON leaves every field null.
            try {
                if (StringUtils.isNotEmpty(trackingData)) {
                    JSONObject jsonObject = new JSONObject(trackingData);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        switch (key) {
                            case "action":
                                action = String.valueOf(jsonObject.get(key));
                                break;
                            case "name":
                                name = String.valueOf(jsonObject.get(key));
                                break;
                            case "category":
                                category = String.valueOf(jsonObject.get(key));
                                break;
                            case "value":
                                try {
                                    value = SubCommandInterface.convertToFloat(jsonObject.get(key));
                                } catch (Exception e) {
                                    value = 0f;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a new map on each call, so callers such as sendMatomoMediaTrackingEvent can
         * overwrite entries. Empty strings and a null value are left out, so {"action":"play"}
         * yields just {action:"play"}.
         */
        public Map<String, Object> getMatomoTrackingParameter() {
            Map<String, Object> payloadMap = new HashMap<>();
            if (StringUtils.isNotEmpty(getAction())) {
                payloadMap.put("action", getAction());
            }
            if (StringUtils.isNotEmpty(getName())) {
                payloadMap.put("name", getName());
            }
            if (StringUtils.isNotEmpty(getCategory())) {
                payloadMap.put("category", getCategory());
            }
            if (getValue() != null) {
                payloadMap.put("value", getValue());
            }
            return payloadMap;
        }
    }

    /**
     * Data needed to start a stream
     */
    public static class PlayerPlayData {
        final Context context;
        final String url;
        final String subtitleUrl;
        final String tag;
        final boolean video;
        final MetaData metaData;
        final TrackingData trackingData;
        /**
         * startPosition is used only when playPositionUnixTimestamp is not positive, and it is
         * cast to int before being handed to the builder.
         */
        final long startPosition;
        final long playPositionUnixTimestamp;
        final float playbackSpeed;
        final int maxBitrate;
        final List<PlaylistMediaItem> playlist;
        final boolean autoPlay;

        public PlayerPlayData(Context context, String url, String subtitleUrl, String tag, boolean video, MetaData metaData, TrackingData trackingData, long startPosition, long playPositionUnixTimestamp, float playbackSpeed, int maxBitrate, List<PlaylistMediaItem> playlist, boolean autoPlay) {
            this.context = context;
            this.url = url;
            this.subtitleUrl = subtitleUrl;
            this.tag = tag;
            this.video = video;
            this.metaData = metaData;
            this.trackingData = trackingData;
            this.startPosition = startPosition;
            this.playPositionUnixTimestamp = playPositionUnixTimestamp;
            this.playbackSpeed = playbackSpeed;
            this.maxBitrate = maxBitrate;
            this.playlist = playlist;
            this.autoPlay = autoPlay;
        }
    }

    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and releaseServiceBinding.
     * While it is null, most control methods return early, and getters report -1, 0 or false.
     */
    private ExoPlayerService exoPlayerService = null;
    /**
     * Set by setup and bindService and cleared by reset. The tracking callbacks, pauseStream(),
     * stopStream() and onStreamComplete call getApplicationContext on it, so it has to be non-null
     * when they run.
     */
    private Context context;
    private PlayerView playerView;
    private PlayerControlView playerControlView;
    private boolean videoMode;
    private int streamType;
    /**
     * True between the bindService request and onServiceConnected. releaseServiceBinding also
     * checks it, so a binding that has not connected yet is still unbound.
     */
    private boolean bindPending = false;
    /**
     * Cached so that getMediaSessionToken can return the last known token after the service
     * reference has been cleared.
     */
    private MediaSessionCompat.Token mediaSessionToken;
    private MetaData metaData = null;
    private TrackingData trackingData = null;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that first calls getInstance. metaDataUpdater runs there, and polled metadata is applied
     * there.
     */
    private Handler handler = null;
    /**
     * Holds the URL after any Adswizz decoration in startStream, not necessarily the URL passed
     * in.
     */
    private String currentStreamUrl = "";
    /**
     * Last value from onPlayerPositionInUnixTimeMs, or -1 before the first report. metaDataUpdater
     * uses it when the service is not bound.
     */
    private long positionUnixTimeMs = -1;
    private final EventLogger eventLogger = new EventLogger(null);
    /**
     * Used only for metadata polls. It connects within 5 seconds and reads within 3 seconds, both
     * well below the 15-second poll interval.
     */
    private final OkHttpClient httpClient;

    private Player() {
        streamType = STREAM_TYPE_UNKNOWN;
        handler = new Handler();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .build();

        this.trackingData = new TrackingData();
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot create two instances
     * with separate handlers and bindings.
     */
    public synchronized static Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    /**
     * Clears only the views, the context and the stream type. The service binding, metadata,
     * tracking data and any scheduled metadata poll stay as they are.
     */
    public void reset() {
        this.context = null;
        this.playerView = null;
        this.playerControlView = null;
        this.streamType = STREAM_TYPE_UNKNOWN;
    }

    /**
     * Should run before playStream, because startStream passes these views to every MediaInfos
     * builder and reads streamType to choose audio behaviour.
     */
    public void setup(Activity context, PlayerView playerView, PlayerControlView playerControlView, int streamType) {
        this.context = context;
        this.playerView = playerView;
        this.playerControlView = playerControlView;
        this.streamType = streamType;
    }

    /**
     * Replacing the object makes an in-flight metadata poll discard its result, because the poll
     * checks that the field still holds the object it started with.
     */
    public void updateMetaData(MetaData metaData){
        this.metaData = metaData;
    }

    /**
     * Save the playback progress of this stream if the play bundle asks for it,
     * otherwise stop a running progress update
     */
    private void saveLastPosition(Context context, Bundle playBundle, String recentPlayedMediaItemId) {
        // Requires a non-null play bundle and a non-null metaData. The hash is computed from the
        // bundle's "url" entry.
        boolean rememberLastPos = playBundle.getBoolean("rememberLastPos", false);
        // With rememberLastPos false or missing, this does not save anything. It instead stops a
        // running state update, so progress from the previous stream is not written on for this
        // one.
        if (rememberLastPos) {
            String url = playBundle.getString("url", null);

            if (StringUtils.isEmpty(url)) {
                return;
            }

            // The hash of the bundle's url is the document id for saved progress. Two bundles with
            // the same url therefore share one progress entry.
            String urlHash = Utils.convertUrlToMD5(url);

            // convert bundle to map
            Map<String, Object> _bundleMap = Utils.bundleToMap(playBundle);
            _bundleMap.put("id", urlHash);
            _bundleMap.put("typ", "player.state.progress.info");
            _bundleMap.put("ts", Utils.getUnixTimestamp());
            _bundleMap.remove("rememberLastPos");

            if (_bundleMap.containsKey("rememberTimeout")) {
                _bundleMap.put("timeout", _bundleMap.get("rememberTimeout"));
                _bundleMap.remove("rememberTimeout");
            }

            // Storing the hash here lets resumeStream restart progress updates under the same id
            // later.
            this.metaData.urlHash = urlHash;

            PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(context, _bundleMap, recentPlayedMediaItemId);
        } else {
            if (PlayerSaveStateHelper.getInstance().isPlayerStateUpdateRunning()) {
                PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context);
            }
        }
    }


    /**
     * Guarded by the same lock as bindPending and exoPlayerService in onServiceConnected and
     * releaseServiceBinding. isServiceBound therefore cannot see true before the listeners are
     * registered.
     */
    private boolean serviceBound = false;
    /**
     * Setup a Service Connection
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ExoPlayerService.LocalBinder binder = (ExoPlayerService.LocalBinder) service;

            // Assigning the service, registering all three listeners and setting the flags happen
            // in one locked block. This keeps releaseServiceBinding from running halfway through
            // and missing a listener.
            synchronized ("SERVICE_BIND_TAG") {
                exoPlayerService = binder.getService();
                exoPlayerService.registerListener(Player.this);
                exoPlayerService.setAnalyticsListener(Player.this);
                exoPlayerService.setPlayerTimelineListener(Player.this);
                serviceBound = true;
                bindPending = false;
            }
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchPlayerConnectedFunction();
            }
            // When the service has no current item, playBundle stays null. The web view then
            // receives a null bundle, and updateCurrentPlayerMetadataFromPlayBundle installs an
            // empty MetaData.
            ExoPlayerService.MediaInfos mediaInfos = exoPlayerService.getCurrentPlaylistItem();
            Bundle playBundle = null;
            if (mediaInfos != null) {
                playBundle = mediaInfos.getPlayBundle();
            }
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchCurrentPlayerItemChangedMessage(
                        playBundle, hasNext(), hasPrevious()
                );
            }
            // Only when the binding context is MainActivity do the full player state, the cast
            // state, the position and, if a timer is on, the sleep timer go to the web view.
            if (Player.this.context instanceof MainActivity) {
                Player.this.dispatchPlayerState();
                KonsoleCast.getInstance().playerStateChangeUpdate();
                ((MainActivity) Player.this.context).sendPlayerPositionToWebView();
                if (TimerManager.getInstance().isTimerEnabled()) {
                    ((MainActivity) Player.this.context).sendPlayerSleepTimerToWebView();
                }
            }
            mediaSessionToken = exoPlayerService.getMediaSessionToken();
            // When playback is already running, the existing metaData is kept. Otherwise metaData
            // is rebuilt from the service's current item, with a playlist when the service holds
            // more than one entry.
            if (!isPlaying()) {
                Player.this.updateCurrentPlayerMetadataFromPlayBundle(Player.this.context.getApplicationContext(), playBundle, isPlayingVideo(), exoPlayerService.getPlaylistCount() > 1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is dropped. serviceBound and bindPending stay as they are, so
            // releaseServiceBinding will still unbind this connection later.
            exoPlayerService = null;
        }
    };

    private boolean activityServiceBound = false;
    private boolean activityServicePending = false;
    /**
     * A second connection that only keeps the service bound for an activity. It never uses the
     * binder and registers no listeners.
     */
    private final ServiceConnection activityServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            activityServiceBound = true;
            activityServicePending = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            activityServiceBound = false;
        }
    };

    /**
     * Marks the bind as pending at once, so that unbindActivityService also unbinds a request that
     * has not connected yet.
     */
    public void bindActivityService(Context context) {
        if (activityServiceBound) {
            return;
        }
        context.bindService(new Intent(context, ExoPlayerService.class), activityServiceConnection, Context.BIND_AUTO_CREATE);
        activityServicePending = true;
    }

    public void unbindActivityService(Context context) {
        if (activityServiceBound || activityServicePending) {
            context.unbindService(activityServiceConnection);
            activityServiceBound = false;
            activityServicePending = false;
        }
    }

    /**
     * Check Service Binding and call new Service Binding
     *
     * @param context Context
     * @return boolean
     */
    private boolean startServiceBinding(Context context) {
        if (isServiceBound()) {
            return false;
        }
        context.bindService(new Intent(this.context, ExoPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bindPending = true;
        return true;
    }

    /**
     * Remove all Binds
     *
     * @param context Context
     */
    private void releaseServiceBinding(Context context) {
        synchronized ("SERVICE_BIND_TAG") {
            if (serviceBound || bindPending) {
                context.unbindService(serviceConnection);
                serviceBound = false;
                bindPending = false;
                if (exoPlayerService != null) {
                    exoPlayerService.unregisterListener(this);
                    exoPlayerService.removeAnalyticsListener();
                }
                exoPlayerService = null;
            }
        }
    }

    /**
     * A MainActivity cannot release a binding that was made with another kind of context. For
     * example, if the binding came from a non-activity context, an activity tearing down and
     * calling this leaves playback connected.
     */
    public void unBindService(Context context) {
        if ((context instanceof MainActivity) && !(this.context instanceof MainActivity)) {
            return;
        }
        releaseServiceBinding(context);
    }

    public boolean isServiceBound() {
        synchronized ("SERVICE_BIND_TAG") {
            return serviceBound;
        }
    }

    public boolean isActivityServiceBound() {
        return activityServiceBound;
    }

    /**
     * Check Service connection and call service binding
     *
     * @return bool
     */
    public boolean bindService(Context context) {
        this.context = context;
        return startServiceBinding(context);
    }

    /**
     * Play Next Stream
     */
    public void playNextPlaylistItem() {
        if (exoPlayerService == null) {
            return;
        }
        exoPlayerService.playNext();
    }

    /**
     * Play Previous Stream
     */
    public void playPreviousPlaylistItem() {
        if (exoPlayerService == null) {
            return;
        }
        exoPlayerService.playPrevious();
    }

    /**
     * Set Exo Player Listener
     *
     * @param exoPlayerListener ExoPlayerListener
     */
    public void registerPlayerListener(ExoPlayerService.ExoPlayerListener exoPlayerListener) {
        // Like the other listener forwarders here, this drops the listener when the service is not
        // connected yet. Listeners are not queued for a later connection.
        if (exoPlayerService == null) {
            return;
        }
        exoPlayerService.registerListener(exoPlayerListener);
    }

    /**
     * Unset Exo Player Listener
     *
     * @param exoPlayerListener ExoPlayerListener
     */
    public void unregisterPlayerListener(ExoPlayerService.ExoPlayerListener exoPlayerListener) {
        if (exoPlayerService == null) {
            return;
        }
        exoPlayerService.unregisterListener(exoPlayerListener);
    }

    /**
     * Set Exo Video Player Listener
     *
     * @param exoVideoPlayerListener ExoVideoPlayerListener
     */
    public void registerVideoListener(ExoPlayerService.ExoVideoPlayerListener exoVideoPlayerListener) {
        if (exoPlayerService == null) {
            return;
        }
        exoPlayerService.registerVideoListener(exoVideoPlayerListener);
    }

    /**
     * Unset Exo Video Player Listener
     *
     * @param exoVideoPlayerListener ExoVideoPlayerListener
     */
    public void unregisterVideoListener(ExoPlayerService.ExoVideoPlayerListener exoVideoPlayerListener) {
        if (exoPlayerService == null) {
            return;
        }
        exoPlayerService.unregisterVideoListener(exoVideoPlayerListener);
    }

    /**
     * Fetches the stream metadata from the metadata url and reschedules itself
     */
    private Runnable metaDataUpdater = new Runnable() {
        @Override
        public void run() {
            // Takes a snapshot of the shared field, so that the response handler can tell whether
            // a newer stream replaced the metadata while the request was in flight.
            MetaData metaData = Player.this.metaData;

            if (metaData == null) {
                return;
            }

            String metaUrl = metaData.metaUrl;
            if (StringUtils.isEmpty(metaUrl)) {
                return;
            }

            // The placeholder is replaced with whole seconds. For example, a position of 12345678
            // ms becomes "12345". The position comes from the bound service, else from the last
            // reported value, and else from the wall clock when the value is not positive.
            if (StringUtils.contains(metaUrl, "<timestamp>")){
                long timestamp;
                if (isServiceBound()) {
                    timestamp = getInstance().getCurrentPositionInUnixTimeMs();
                } else {
                    timestamp = positionUnixTimeMs;
                }
                if (timestamp <= 0) {
                    timestamp = System.currentTimeMillis();
                }
                metaUrl = StringUtils.replace(metaUrl, "<timestamp>", Long.toString(timestamp / 1000));
            }

            Request request = new Request.Builder()
                    .url(metaUrl)
                    .build();

            // The request runs asynchronously. On failure, the pending run is replaced by one 15
            // seconds later, so at most one poll is queued.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    handler.removeCallbacks(metaDataUpdater);
                    handler.postDelayed(metaDataUpdater, 15000);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only a 200 response with a body is parsed. The JSON keys come from
                    // ResourceHelper, and a missing key yields null, which then clears that field
                    // on the metadata.
                    if (response.code() == 200 && response.body() != null) {
                        String streamData = response.body().string();
                        try {
                            JSONObject object = new JSONObject(streamData);
                            ResourceHelper resourceHelper = Application.getResourceHelper();
                            String metaTitleKey = resourceHelper.getMetadataTitleKey();
                            String metaArtistKey = resourceHelper.getMetadataArtistKey();
                            String metaCoverKey = resourceHelper.getMetadataCoverKey();

                            final String metaTitle = object.has(metaTitleKey) ? object.getString(metaTitleKey) : null;
                            final String metaArtist = object.has(metaArtistKey) ? object.getString(metaArtistKey) : null;
                            final String metaCover = object.has(metaCoverKey) ? object.getString(metaCoverKey) : null;

                            // The new values are applied on the handler thread, and only if the
                            // snapshot is still the current metadata. An empty cover falls back to
                            // metaCoverFallback before the notification is refreshed.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A stream started meanwhile keeps its own metadata.
                                    if (Player.this.metaData != metaData) {
                                        return;
                                    }
                                    metaData.metaTitle = metaTitle;
                                    metaData.metaArtist = metaArtist;
                                    if (StringUtils.isNotEmpty(metaCover)) {
                                        metaData.metaCover = metaCover;
                                    } else {
                                        metaData.metaCover = metaData.metaCoverFallback;
                                    }
                                    updateNotificationWithCurrentMetadata();
                                }
                            });
                            // Returning here skips the close and the reschedule below.
                            // body().string() has already consumed and closed the body, and the
                            // run posted at the end of run() keeps the 15-second cycle going.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached for non-200 responses, missing bodies and parse errors. The response
                    // is closed and the poll re-armed 15 seconds from now.
                    response.close();
                    handler.removeCallbacks(metaDataUpdater);
                    handler.postDelayed(metaDataUpdater, 15000);
                }
            });
            // Scheduling right after enqueue keeps the 15-second cycle going whatever the outcome.
            // The callbacks only move that single pending run later.
            handler.removeCallbacks(metaDataUpdater);
            handler.postDelayed(metaDataUpdater, 15000);
        }
    };
    /**
     * Start ExoPlayer with the given play data and, for audio streams, the 'metaDataUpdater' Handler
     *
     * @param playerPlayData data of the stream to play
     */
    private void startStream(@NonNull PlayerPlayData playerPlayData) {

        Context ctx = playerPlayData.context;
        String url = playerPlayData.url;
        Utils.verifyThread();

        videoMode = playerPlayData.video;
        // Both fields are replaced before the empty-URL check. An empty url therefore still
        // discards the previous stream's metadata and tracking data, then returns without touching
        // the service.
        metaData = playerPlayData.metaData == null ? new MetaData() : playerPlayData.metaData;
        trackingData = playerPlayData.trackingData == null ? new TrackingData() : playerPlayData.trackingData;

        if (StringUtils.isEmpty(url)) {
            return;
        }

        // Decoration needs both the bundle's withAdswizz flag and an http or https URL. Local
        // paths are passed through unchanged.
        if (playerPlayData.metaData != null && playerPlayData.metaData.playBundle != null && playerPlayData.metaData.playBundle.getBoolean("withAdswizz", false) && StringUtils.startsWith(url, "http")) {
            url = Application.getInstance().getAdswizz().decorateURL(url);
        }
        currentStreamUrl = url;

        ExoPlayerService.MediaInfos.Builder builder = new ExoPlayerService.MediaInfos.Builder(url, playerPlayData.subtitleUrl);

        //
        //  Notification Customization
        //
        String contentTitle = ctx.getString(R.string.app_name);
        MediaNotification mediaNotification = MediaNotification.getInstance().with(ctx);
        // When the metadata has no title or artist, both notification lines fall back to the app
        // name.
        mediaNotification.setContentTitle(StringUtils.isNotEmpty(metaData.metaTitle) ? metaData.metaTitle : contentTitle);
        mediaNotification.setContentText(StringUtils.isNotEmpty(metaData.metaArtist) ? metaData.metaArtist : contentTitle);
        Bitmap fallbackLargeIcon = BitmapFactory.decodeResource(ctx.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
        // Built from the notification's title and text just set above. The fallback large icon is
        // decoded from the app resource configured in ResourceHelper.
        ExoPlayerService.MediaMetadata mediaMetadata = new ExoPlayerService.MediaMetadata(MediaNotification.getInstance().getContentTitle(), MediaNotification.getInstance().getContentText(), metaData.metaCover, MediaNotification.getInstance().getLargeIcon(), fallbackLargeIcon, true);
        if (StringUtils.isNotEmpty(metaData.metaCover)) {
            mediaNotification.setLargeIconURL(metaData.metaCover);
        } else {
            mediaNotification.setLargeIconURL(null);
        }
        Notification customNotification = mediaNotification.buildNotification(true, false, false);
        builder.customNotification(customNotification);
        builder.setMediaNotificationBuilder(mediaNotification.getNotificationBuilder());

        // A missing isSeekable key means seekable. Only an explicit false disables seeking for the
        // main item, and the same rule is applied to each playlist item below.
        if (metaData.playBundle != null && metaData.playBundle.containsKey("isSeekable")) {
            builder.needsSeek(metaData.playBundle.getBoolean("isSeekable", true));
        } else {
            builder.needsSeek(true);
        }

        // An absolute Unix play position wins over a relative start position. For example,
        // timestamp 0 and startPosition 30000 gives startPosition 30000, while any positive
        // timestamp ignores startPosition.
        if (playerPlayData.playPositionUnixTimestamp > 0) {
            builder.setPlayPositionUnixTimestamp(playerPlayData.playPositionUnixTimestamp);
        } else if (playerPlayData.startPosition > 0) {
            builder.startPosition((int) playerPlayData.startPosition);
        }
        if (playerPlayData.playbackSpeed > 0) {
            builder.playbackSpeed(playerPlayData.playbackSpeed);
        }
        if (playerPlayData.maxBitrate > 0) {
            builder.setMaxBitrate(playerPlayData.maxBitrate);
        }
        builder.videoPlayerView(playerView);
        // The separate control view is attached only for audio. Video items get just the
        // PlayerView.
        if (!playerPlayData.video) {
            builder.setPlayerControlView(playerControlView);
        }

        // The custom user agent is only looked up when a context is set. Without one, the
        // service's default agent applies.
        if (context != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(context))) {
            builder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(context));
        }
        // ICY stream metadata is only requested for audio stream types, and it then arrives in
        // onIcyMetaDataReceived.
        if (streamType == STREAM_TYPE_AUDIO) {
            builder.setIcyMetaDataListener(this);
        }
        builder.tag(playerPlayData.tag);
        builder.setPlayBundle(metaData.playBundle);
        builder.setMediaActionReceiver(MediaActionReceiver.class);
        builder.setMediaMetadata(mediaMetadata);
        ExoPlayerService.MediaInfos mediaInfos = builder.build();

        List<ExoPlayerService.MediaInfos> mediaInfosList = null;
        // The main item is always first in the list, followed by every playlist item in order. For
        // example, a playlist of 2 yields 3 MediaInfos. Covers for the items come from the local
        // images document store opened here.
        if (playerPlayData.playlist != null && playerPlayData.playlist.size() > 0) {
            mediaInfosList = new ArrayList<>();
            mediaInfosList.add(mediaInfos);
            File file = Utils.getCloudantStoreFile(ctx);
            SyncDocumentStore dataStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, file);
            for (PlaylistMediaItem playlistMediaItem : playerPlayData.playlist) {
                // An empty subtitle URL is turned into null, so the builder receives no subtitle
                // track.
                String subtitleUrl = StringUtils.isNotEmpty(playlistMediaItem.subtitleUrl) ? playlistMediaItem.subtitleUrl : null;
                ExoPlayerService.MediaInfos.Builder itemBuilder = new ExoPlayerService.MediaInfos.Builder(playlistMediaItem.url, subtitleUrl);
                if (playlistMediaItem.playBundle != null && playlistMediaItem.playBundle.containsKey("isSeekable")) {
                    itemBuilder.needsSeek(playlistMediaItem.playBundle.getBoolean("isSeekable", true));
                } else {
                    itemBuilder.needsSeek(true);
                }
                itemBuilder.videoPlayerView(playerView);
                if (!playerPlayData.video) {
                    itemBuilder.setPlayerControlView(playerControlView);
                }
                // A playlist item's own pos is used as its start position only when positive. Its
                // playback speed and Unix timestamp are not carried over.
                if (playlistMediaItem.pos > 0) {
                    itemBuilder.startPosition((int) playlistMediaItem.pos);
                }

                if (playlistMediaItem.maxBitrate > 0) {
                    itemBuilder.setMaxBitrate(playlistMediaItem.maxBitrate);
                }
                if (context != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(context))) {
                    itemBuilder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(context));
                }
                itemBuilder.tag(playlistMediaItem.tag);
                itemBuilder.setPlayBundle(playlistMediaItem.playBundle);
                itemBuilder.setMediaActionReceiver(MediaActionReceiver.class);
                // Items without a play bundle get no MediaMetadata at all. Items with a bundle
                // fall back to the app name for a missing title or artist.
                if (playlistMediaItem.playBundle != null) {
                    String itemTitle = playlistMediaItem.playBundle.getString("metaTitle", contentTitle);
                    String itemArtist = playlistMediaItem.playBundle.getString("metaArtist", contentTitle);
                    String itemCover = playlistMediaItem.playBundle.getString("metaCover", null);
                    boolean hasCover = !StringUtils.isEmpty(itemCover);
                    Bitmap largeIconBitmap = fallbackLargeIcon;
                    if (!StringUtils.isEmpty(itemCover)) {
                        // covers starting with "/" are stored as attachments in the local image store
                        if (StringUtils.startsWith(itemCover, "/")) {
                            // A cover that cannot be loaded or decoded falls back to the app icon.
                            // Covers not starting with "/" keep the fallback bitmap here and are
                            // passed on only as the cover string.
                            largeIconBitmap = loadCoverBitmap(dataStore, itemCover);
                            if (largeIconBitmap == null) {
                                largeIconBitmap = fallbackLargeIcon;
                            }
                        }
                    }
                    itemBuilder.setMediaMetadata(new ExoPlayerService.MediaMetadata(itemTitle, itemArtist, itemCover, largeIconBitmap, fallbackLargeIcon, hasCover));
                }
                mediaInfosList.add(itemBuilder.build());
            }
        }

        boolean isWithoutNavi = false;
        if (metaData.playBundle != null) {
            isWithoutNavi = metaData.playBundle.getBoolean("hidePrevNextButtons");
        }

        // Navigation is shown only when a playlist was given and the bundle does not set
        // hidePrevNextButtons. A call without a playlist leaves mediaInfosList null, so
        // hasPlaylist is false.
        if (mediaInfosList == null || mediaInfosList.size() < 1 || isWithoutNavi) {
            metaData.hasPlaylist = false;
        } else {
            metaData.hasPlaylist = true;
        }
        mediaInfos.setCustomNotification(mediaNotification.buildNotification(true, false, false));
        mediaInfos.setMediaNotificationBuilder(mediaNotification.getNotificationBuilder());
        // The queue is set before play, and autoPlay decides whether playback begins immediately
        // or the items are only prepared.
        exoPlayerService.setCurrentMediaInfos(mediaInfos, mediaInfosList);
        exoPlayerService.play(playerPlayData.autoPlay);

        MediaNotification.getInstance().update();

        // For audio, the foreground service is started only when playback begins at once, and the
        // first metadata poll runs after 500 ms. For any other type, a pending poll is cancelled.
        if (isAudioStream()) {
            if (playerPlayData.autoPlay) {
                ContextCompat.startForegroundService(ctx, new Intent(ctx, ExoPlayerService.class));
            }
            handler.removeCallbacks(metaDataUpdater);
            handler.postDelayed(metaDataUpdater, 500);
        } else {
            handler.removeCallbacks(metaDataUpdater);
        }
    }

    /**
     * The three update methods below replace the current item's metadata, notification builder or
     * notification in the service. They do nothing while the service is not connected.
     */
    public void updateMediaMetadataToService(ExoPlayerService.MediaMetadata mediaMetadata) {
        if (exoPlayerService == null) {
            return;
        }
        this.exoPlayerService.updateMetadataForCurrentMediaInfos(mediaMetadata);
    }

    public void updateNotificationBuilderToService(NotificationCompat.Builder notificationBuilder) {
        if (exoPlayerService == null) {
            return;
        }
        this.exoPlayerService.updateNotificationBuilderForCurrentMediaInfos(notificationBuilder);
    }

    public void updateNotificationToService(Notification notification) {
        if (exoPlayerService == null) {
            return;
        }
        this.exoPlayerService.updateNotificationForCurrentMediaInfos(notification);
    }


    /**
     * Start MetaData Handler
     */
    public void startMetaDataHandler() {
        handler.removeCallbacks(metaDataUpdater);
        handler.postDelayed(metaDataUpdater, 1000);
    }

    /**
     * Stop MetaData Handler
     */
    public void stopMetaDataHandler() {
        handler.removeCallbacks(metaDataUpdater);
    }

    /**
     * Pause Stream
     */
    public void pauseStream() {
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(this.context.getApplicationContext());

        pauseStream(true, false);
    }

    /**
     * Pause Stream
     */
    public void pauseStream(boolean fromPlayer, boolean fromFullscreen) {
        if (exoPlayerService == null) {
            return;
        }
        Utils.verifyThread();
        // Pausing is requested only while playing, but polling stops in every case where the
        // service is connected.
        if (exoPlayerService.isPlaying()) {
            exoPlayerService.pause(fromPlayer, fromFullscreen);
        }

        handler.removeCallbacks(metaDataUpdater);
    }


    /**
     * Go Live from Stream
     */
    public void goLive() {
        exoPlayerService.goLive();
    }

    /**
     * Get Current Bundle Data
     *
     * @return Bundle
     */
    public Bundle getCurrentBundleData() {
        // Returns null both when no stream has metadata yet and when the metadata has no play
        // bundle.
        if (metaData == null) {
            return null;
        }
        return metaData.playBundle;
    }

    /**
     * Stop Stream
     */
    public void stopStream() {
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(this.context.getApplicationContext());

        stopStream(true, false);
    }

    /**
     * Stop Stream
     */
    public void stopStream(boolean fromPlayer, boolean fromFullscreen) {
        Utils.verifyThread();
        // Polling is cancelled even when the service is not connected, so no metadata requests
        // keep running after a stop.
        if (exoPlayerService != null) {
            exoPlayerService.stop(fromPlayer, fromFullscreen);
        }
        handler.removeCallbacks(metaDataUpdater);
    }

    /**
     * Clear the playlist queue, stopping playback or hiding the notification
     */
    public void clearPlaylist(Context context) {
        if (exoPlayerService == null) {
            return;
        }
        // An active player is stopped, which handles its own notification. Otherwise the
        // notification is hidden directly, since nothing is playing to update it. The queue is
        // cleared in both cases.
        if (exoPlayerService.isPlaying() || exoPlayerService.isBuffering() || exoPlayerService.isLoading()) {
            exoPlayerService.stop();
        } else {
            MediaNotification.getInstance().with(context).hide();
        }
        exoPlayerService.clearPlaylistQueue();
    }

    /**
     * Get Active Playlist from Player
     *
     * @return Playlist
     */
    public List<ExoPlayerService.MediaInfos> getPlaylist() {
        if (exoPlayerService != null) {
            return exoPlayerService.getPlaylistQueue();
        }
        return null;
    }

    /**
     * Get Current Stream URL
     *
     * @return Current Stream URL
     */
    public String getCurrentStreamURL() {
        return currentStreamUrl;
    }

    /**
     * Get Current Stream Unix Timestamp in Ms
     *
     * @return Current Stream Timestamp
     */
    public long getCurrentStreamUnixTimeMs() {
        // -1 means that the service is not connected.
        return exoPlayerService != null ? exoPlayerService.getCurrentStreamUnixTimeMs() : -1;
    }

    /**
     * Get the url hash of the current metadata
     * @return urlHash
     */
    public String getCurrentMetadataUrlHash() {
        // Reads the current metadata directly, so a metaData object exists from the first
        // startStream, update call or service connection on.
        return metaData.urlHash;
    }

    /**
     * Get Current Media Infos
     *
     * @return MediaInfos
     */
    @Nullable
    public ExoPlayerService.MediaInfos getCurrentMediaInfos() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentMediaInfos();
        }
        return null;
    }

    /**
     * Get Current Playlist Item
     *
     * @return PlaylistItem
     */
    public ExoPlayerService.MediaInfos getCurrentPlaylistItem() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentPlaylistItem();
        }
        return null;
    }

    /**
     * Get Playlist Item for position
     *
     * @param position Start Position
     * @return MediaInfos Object
     */
    public ExoPlayerService.MediaInfos getPlaylistItemForPosition(int position) {
        // Negative positions are refused here. Positions past the end are left to the service's
        // getPlaylistItemAt.
        if (position < 0) {
            return null;
        }
        if (exoPlayerService != null) {
            return exoPlayerService.getPlaylistItemAt(position);
        }
        return null;
    }

    /**
     * Get Current Playing Playlist Item Position
     *
     * @return Playlist Position
     */
    public int getCurrentPlaylistItemPosition() {
        // -1 means that the service is not connected, not that the queue is empty.
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentPlaylistIndex();
        }
        return -1;
    }

    /**
     * Remove position Item from Playlist
     *
     * @param position Start Position
     */
    public void removePlaylistItem(int position) {
        if (exoPlayerService != null) {
            exoPlayerService.removeFromPlaylist(position);
        }
    }

    /**
     * Move position Item from Playlist
     *
     * @param oldPosition old Position
     * @param newPosition new Position
     */
    public void movePlaylistItem(int oldPosition, int newPosition) {
        if (exoPlayerService != null) {
            exoPlayerService.movePlaylistItem(oldPosition, newPosition);
        }
    }

    /**
     * Add tracks to the playlist queue, at the given position or at the end if it is negative
     */
    public void addAudioToPlaylist(List<PlaylistMediaItem> playlist, int position) {
        // Unlike startStream, every added item is marked seekable and gets the control view. Start
        // positions and bitrates from the items are not used. The stored context must be set,
        // because resources and the document store are read from it.
        if (exoPlayerService != null) {
            List<ExoPlayerService.MediaInfos> mediaInfosList = new ArrayList<>();
            Bitmap fallbackLargeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
            File file = Utils.getCloudantStoreFile(context.getApplicationContext());
            SyncDocumentStore dataStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, file);
            for (PlaylistMediaItem playlistMediaItem : playlist) {
                String subtitleUrl = StringUtils.isNotEmpty(playlistMediaItem.subtitleUrl) ? playlistMediaItem.subtitleUrl : null;
                ExoPlayerService.MediaInfos.Builder builder = new ExoPlayerService.MediaInfos.Builder(playlistMediaItem.url, subtitleUrl);
                builder.needsSeek(true);
                builder.videoPlayerView(playerView);
                builder.setPlayerControlView(playerControlView);

                if (context != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(context))) {
                    builder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(context));
                }
                builder.tag(playlistMediaItem.tag);
                builder.setPlayBundle(playlistMediaItem.playBundle);
                builder.setMediaActionReceiver(MediaActionReceiver.class);
                if (playlistMediaItem.playBundle != null) {
                    String itemTitle = playlistMediaItem.playBundle.getString("metaTitle", context.getString(R.string.app_name));
                    String itemArtist = playlistMediaItem.playBundle.getString("metaArtist", context.getString(R.string.app_name));
                    String itemCover = playlistMediaItem.playBundle.getString("metaCover", null);
                    boolean hasCover = !StringUtils.isEmpty(itemCover);
                    Bitmap largeIconBitmap = fallbackLargeIcon;

                    if (StringUtils.isEmpty(itemCover)) {
                        hasCover = false;
                    } else {
                        // covers starting with "/" are stored as attachments in the local image store
                        if (StringUtils.startsWith(itemCover, "/")) {
                            largeIconBitmap = loadCoverBitmap(dataStore, itemCover);
                            if (largeIconBitmap == null) {
                                largeIconBitmap = fallbackLargeIcon;
                            }
                        }
                    }
                    builder.setMediaMetadata(new ExoPlayerService.MediaMetadata(itemTitle, itemArtist, itemCover, largeIconBitmap, fallbackLargeIcon, hasCover));
                }
                mediaInfosList.add(builder.build());
            }
            // An empty input adds nothing. A negative position appends to the queue, and any other
            // position inserts the whole batch there.
            if (mediaInfosList.size() > 0) {
                if (position < 0) {
                    exoPlayerService.addToPlaylistQueue(mediaInfosList);
                } else {
                    exoPlayerService.addToPlaylistQueue(position, mediaInfosList);
                }
            }
        }
    }

    /**
     * Start Specific Playlist Item
     *
     * @param context  context
     * @param position Start Position
     */
    public void startSpecificPlaylistItem(Context context, int position) {
        if (exoPlayerService != null) {
            // The foreground service is started for any stream type once the service accepts the
            // position. Metadata and saved progress are then rebuilt from the newly current item.
            if (exoPlayerService.isStartPlaylistItemPossible(position)) {
                exoPlayerService.startSpecificPlaylistItem(position);
                ContextCompat.startForegroundService(context, new Intent(context, ExoPlayerService.class));
                this.checkAndSaveProgressForThisMediaInfos(context, exoPlayerService.getCurrentMediaInfos(), exoPlayerService.getPlaylistCount() > 0);
            }
        }
    }

    /**
     * Resume Stream
     */
    public void resumeStream(Context context) {
        if (exoPlayerService == null) {
            return;
        }
        // Resuming happens only when paused with a current item. The foreground service is started
        // only for audio, and progress updates restart under the current url hash.
        if (!exoPlayerService.isPlaying() && exoPlayerService.getCurrentMediaInfos() != null) {
            exoPlayerService.play();
            if (isAudioStream()) {
                ContextCompat.startForegroundService(context, new Intent(context, ExoPlayerService.class));
            }

            PlayerSaveStateHelper.getInstance().startPlayerStateUpdate(context.getApplicationContext(), this.metaData.urlHash);
        }
    }

    /**
     * Seek to forward Position
     *
     * @param position forward Position
     */
    public void seekTo(int position) {
        // This variant seeks only while playing. Seeks requested while paused are ignored; the
        // two-argument seekTo handles that case.
        if (exoPlayerService.isPlaying()) {
            exoPlayerService.seek(false, position);
        }
    }

    /**
     * Seek to position and start Player if not started
     *
     * @param play     is OnPlay
     * @param position Seek position
     */
    public void seekTo(boolean play, int position) {
        // Seeks whenever an item is loaded, and play decides whether playback starts afterwards.
        if (exoPlayerService.getCurrentMediaInfos() != null) {
            exoPlayerService.seek(play, position);
        }
    }

    /**
     * Seek to forward Position by Time
     *
     * @param timeStamp forward Position
     */
    public void seekToUnixTimestampMs(long timeStamp) {
        // The target is an absolute Unix time in milliseconds, handed to the service unchanged.
        if (exoPlayerService != null && exoPlayerService.getCurrentMediaInfos() != null) {
            exoPlayerService.seekToUnixTimeStampMs(timeStamp);
        }
    }

    /**
     * Set playback speed.
     *
     * @param playbackSpeed The playback speed.
     */
    public boolean setPlaybackSpeed(float playbackSpeed) {
        if (exoPlayerService != null) {
            // Returns the service's answer on whether the speed was applied, and false when not
            // connected.
            return exoPlayerService.setPlaybackSpeed(playbackSpeed);
        }
        return false;
    }

    /**
     * Get Current Tracking Data
     *
     * @return Current Tracking Data
     */
    public TrackingData getCurrentTrackingData() {
        return trackingData;
    }

    /**
     * Get the Quantyoo identifier of the current stream
     *
     * @return identifier or null
     */
    public String getQuantyooStreamIdentifier() {
        // TrackingData always creates its Quantyoo object, so only trackingData itself needs the
        // null check.
        if (trackingData != null) {
            return trackingData.quantyooTrackingData.identifier;
        }
        return null;
    }

    /**
     * Get Meta Data
     *
     * @return Meta Data
     */
    public MetaData getMetaData() {
        return metaData;
    }

    /**
     * Update Notification with current Meta Data
     */
    public void updateNotificationWithCurrentMetadata() {
        // A hidden notification also stops metadata polling. Polling resumes only through
        // startMetaDataHandler, startStream or updatePlayerMetadataAndNotification.
        if (!MediaNotification.getInstance().isVisible()) {
            handler.removeCallbacks(metaDataUpdater);
            return;
        }
        MediaNotification.getInstance().updateMetaData(this.metaData, false);
    }

    public void updateCurrentPlayerMetadataFromPlayBundle(Context context, Bundle bundle, boolean isVideoAvailable, boolean hasPlaylist) {
        // A null bundle leaves an empty MetaData in place. No urlHash or fallback metadata URL is
        // set in that case.
        if (bundle == null) {
            this.metaData = new MetaData();
            return;
        }
        final String metaTitle = bundle.getString("metaTitle", null);
        final String metaArtist = bundle.getString("metaArtist", null);
        final String metaCover = bundle.getString("metaCover", null);
        String metaUrl = bundle.getString("metaUrl", null);
        // When title, artist and metaUrl are all empty, the app's fallback metadata URL is used.
        // For example, a bundle with only url U will poll the fallback URL for an audio stream.
        if (StringUtils.isEmpty(metaTitle) && StringUtils.isEmpty(metaArtist) && StringUtils.isEmpty(metaUrl)) {
            metaUrl = context.getString(R.string.metadata_fallback_url);
        }
        // The bundle mapping is copied, so later changes to the caller's bundle do not alter this
        // metadata. The seven-argument constructor leaves metaCoverFallback null.
        this.metaData = new MetaData(metaTitle, metaArtist, metaCover, metaUrl, isVideoAvailable, new Bundle(bundle), hasPlaylist);
        this.metaData.urlHash = Utils.convertUrlToMD5(bundle.getString("url", null));
    }

    public void updatePlayerMetadataAndNotification(Context context, Bundle playBundle, boolean isPlaying, boolean isLiveStream, boolean canSeek, boolean hasPlaylist, boolean updateControls, boolean dontUpdateProgressAndNotification, String recentPlayedMediaItemId) {
        String url = playBundle.getString("url", null);
        String metaTitle = playBundle.getString("metaTitle", null);
        String metaArtist = playBundle.getString("metaArtist", null);
        String metaCover = playBundle.getString("metaCover", null);
        String metaUrl = playBundle.getString("metaUrl", null);
        String quantyooParameter = playBundle.getString("quantyooParameter", "");
        String matomoParameter = playBundle.getString("matomoParameter", "");
        boolean isVideo = playBundle.getBoolean("isVideo", false);
        // trackingTitle falls back to the stream URL. That one value becomes the Firebase title,
        // the AT Internet title and the Quantyoo identifier below.
        String firebaseTitle = playBundle.getString("trackingTitle", url);
        String ivw = playBundle.getString("trackingIVWCategory");
        // Any pending poll for the previous item is cancelled before the metadata object is
        // replaced. An audio item with a metaUrl gets a fresh poll 100 ms later.
        handler.removeCallbacks(metaDataUpdater);
        boolean hasNavi = hasPlaylist;
        if (playBundle.getBoolean("hidePrevNextButtons")) {
            hasNavi = false;
        }
        metaData = new MetaData(metaTitle, metaArtist, metaCover, metaUrl, isVideo, new Bundle(playBundle), hasNavi);
        metaData.urlHash = Utils.convertUrlToMD5(playBundle.getString("url", null));
        // When dontUpdateProgressAndNotification is set, neither the notification nor the saved
        // progress is touched; only metadata and tracking data change.
        if (!dontUpdateProgressAndNotification) {
            MediaNotification.getInstance().with(context).updateNotificationWithMetadata(this.metaData, isPlaying, isLiveStream, canSeek, updateControls);
        }
        if (isAudioStream() && StringUtils.isNotEmpty(this.metaData.metaUrl)) {
            handler.postDelayed(metaDataUpdater, 100);
        }

        trackingData.setFirebaseTitle(firebaseTitle);
        trackingData.setAtinternetTitle(firebaseTitle);
        // A missing IVW category keeps the previous item's category instead of clearing it.
        if (StringUtils.isNotEmpty(ivw))
            trackingData.setIvwCategory(ivw);
        // The existing Quantyoo object is updated in place, while the Matomo data is rebuilt from
        // the new parameter string. Matomo values from the previous item therefore never carry
        // over.
        trackingData.quantyooTrackingData.setIdentifier(firebaseTitle);
        trackingData.quantyooTrackingData.setLive(isLiveStream);
        trackingData.quantyooTrackingData.setTitle(metaTitle);
        trackingData.quantyooTrackingData.setArtist(metaArtist);
        trackingData.quantyooTrackingData.setAdditionalParams(quantyooParameter);
        trackingData.matomoTrackingData = new MatomoTrackingData(matomoParameter);

        // Progress is saved only on a full update. Whether it is saved depends on the bundle's
        // rememberLastPos flag, handled in saveLastPosition.
        if (!dontUpdateProgressAndNotification) {
            saveLastPosition(context, this.metaData.playBundle, recentPlayedMediaItemId);
        }

        if (JavaScriptDispatcher.getInstance() != null && JavaScriptDispatcher.getInstance().isAllowJSFuncCalls()) {
            boolean hasNext = hasNavi;
            boolean hasPrevious = hasNavi;
            // When bound, the service's real queue decides next and previous. Otherwise both fall
            // back to the navigation flag derived from hasPlaylist and hidePrevNextButtons.
            if (isServiceBound()) {
                hasNext = hasNext();
                hasPrevious = hasPrevious();
            }
            JavaScriptDispatcher.getInstance().dispatchCurrentPlayerItemChangedMessage(this.metaData.playBundle, hasNext, hasPrevious);
        }
    }

    /**
     * Return if it's a audio stream
     *
     * @return if it's a audio stream
     */
    public boolean isAudioStream() {
        return streamType == STREAM_TYPE_AUDIO;
    }

    /**
     * Return if it's a video stream
     *
     * @return if it's a video stream
     */
    public boolean isVideo() {
        // Reflects the video flag of the last startStream call, not what the service is currently
        // playing.
        return videoMode;
    }

    public boolean isFullScreenVideo() {
        return streamType == STREAM_TYPE_FULLSCREEN_VIDEO;
    }
    /**
     * Return if player is currently playing
     *
     * @return true if playing and video mode
     */
    public boolean isPlayingVideo() {
        // True only when the service reports playing and the last started stream was marked as
        // video.
        return isPlaying() && videoMode;
    }

    /**
     * Get live offset
     *
     * @return offset or -1
     */
    public long getCurrentLiveOffset() {
        // -1 means that the service is not connected.
        return exoPlayerService != null ? exoPlayerService.getCurrentLiveOffset() : -1;
    }

    public long getBufferedPosition() {
        return exoPlayerService != null ? exoPlayerService.getBufferedPosition() : 0;
    }

    public long getBufferedDuration() {
        return exoPlayerService != null ? exoPlayerService.getBufferedDuration() : 0;
    }

    public long getCurrentPosition() {
        return exoPlayerService != null ? exoPlayerService.getCurrentPosition() : 0;
    }

    public long getCurrentPositionInUnixTimeMs() {
        return exoPlayerService != null ? exoPlayerService.getCurrentPositionInUnixTimeMs() : -1;
    }

    public Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs() {
        // (-1, -1) means that the service is not connected.
        return exoPlayerService != null ? exoPlayerService.getCurrentStreamAndPositionUnixTimeMs() : new Pair<>(-1L, -1L);
    }

    public long getDuration() {
        return exoPlayerService != null ? exoPlayerService.getDuration() : 0;
    }

    public ExoPlayerService.LiveStreamData getCurrentLiveStreamData() {
        return exoPlayerService != null ? exoPlayerService.getCurrentLiveStreamData() : null;
    }

    public boolean hasNext() {
        if (exoPlayerService != null) {
            return exoPlayerService.hasNext();
        }
        return false;
    }

    public boolean hasPrevious() {
        if (exoPlayerService != null) {
            return exoPlayerService.hasPrevious();
        }
        return false;
    }

    public boolean getPlayWhenReady() {
        return exoPlayerService != null && exoPlayerService.getPlayWhenReady();
    }

    public int getPlayerState() {
        // Returns the service's playback state constant, or -1 when not connected.
        // dispatchPlayerState treats values of 0 or below as unknown.
        if (exoPlayerService != null) {
            return exoPlayerService.getPlaybackState();
        }
        return -1;
    }

    public boolean isLiveStream() {
        return exoPlayerService != null && exoPlayerService.isLiveStream();
    }

    public boolean isBuffering() {
        return exoPlayerService != null && exoPlayerService.isBuffering();
    }

    public boolean isLoading() {
        return exoPlayerService != null && exoPlayerService.isLoading();
    }

    public float getPlaybackSpeed() {
        if (exoPlayerService != null && exoPlayerService.getPlaybackParameters() != null) {
            return exoPlayerService.getPlaybackParameters().speed;
        }
        // Reports normal speed 1.0 when no service or parameters are available.
        return 1f;
    }

    public boolean canSeek() {
        return exoPlayerService != null && exoPlayerService.canSeek();
    }

    public boolean isPlaying() {
        return exoPlayerService != null && exoPlayerService.isPlaying();
    }

    private PlayerState resolvePlayerState() {
        // Maps the service's stored state pair. IDLE, BUFFERING and ENDED map directly, READY
        // becomes PLAYING or PAUSED depending on the boolean, and anything else stays UNKNOWN.
        PlayerState playerState = PlayerState.UNKNOWN;
        if (exoPlayerService == null) {
            return playerState;
        }
        Pair<Integer, Boolean> state = exoPlayerService.getPreviousPlaybackState();
        if (state.first == STATE_IDLE) {
            playerState = PlayerState.IDLE;
        } else if (state.first == STATE_BUFFERING) {
            playerState = PlayerState.BUFFERING;
        } else if (state.first == STATE_ENDED) {
            playerState = PlayerState.FINISHED;
        } else if (state.first == STATE_READY) {
            if (state.second) {
                playerState = PlayerState.PLAYING;
            } else {
                playerState = PlayerState.PAUSED;
            }
        }
        return playerState;
    }

    private void dispatchPlayerState() {
        if (exoPlayerService == null) {
            return;
        }
        PlayerState currentPlayerState = PlayerState.UNKNOWN;
        int playerState = exoPlayerService.getPlaybackState();
        // Only idle, buffering and playing are recognised here. A ready-but-paused or ended player
        // is sent as UNKNOWN, with resolvePlayerState supplying the second state for the web view.
        if (playerState > 0) {
            if (playerState == STATE_IDLE) {
                currentPlayerState = PlayerState.IDLE;
            } else if (exoPlayerService.isBuffering()) {
                currentPlayerState = PlayerState.BUFFERING;
            } else if (exoPlayerService.isPlaying()) {
                currentPlayerState = PlayerState.PLAYING;
            }
        }

        long currentDuration = exoPlayerService.getDuration();
        long currentPosition = exoPlayerService.getCurrentPosition();
        long bufferedPosition = exoPlayerService.getBufferedPosition();
        long bufferedDuration = exoPlayerService.getBufferedDuration();
        String tag = exoPlayerService.getCurrentMediaInfos() != null ? exoPlayerService.getCurrentMediaInfos().getTag() : "";
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(
                    currentPlayerState, resolvePlayerState(), currentDuration, currentPosition, bufferedDuration, bufferedPosition, tag, hasNext(), hasPrevious()
            );
        }
    }

    @Override
    public void onPlayerStartEvent() {
        // Order: a Quantyoo start event with the current position and duration, then Firebase,
        // then Matomo. Matomo uses the full action, category, name and value only when an action
        // was parsed, and otherwise just the Firebase title.
        sendQuantyooPlayStartEvent(this.context.getApplicationContext(), this.getCurrentPosition(), this.getDuration());
        Application.getInstance().getFirebaseTracker().onStreamStart(this.trackingData.getFirebaseTitle());
        if (this.trackingData.matomoTrackingData != null && StringUtils.isNotEmpty(this.trackingData.matomoTrackingData.getAction())) {
            Application.getInstance().getMatomoTracker().onStreamStart(this.trackingData.matomoTrackingData.getCategory(), this.trackingData.matomoTrackingData.getAction(), this.trackingData.matomoTrackingData.getName(), this.trackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStart(this.trackingData.getFirebaseTitle());
        }
    }

    @Override
    public void onPlayerStopEvent() {
        sendQuantyooPlayStopEvent(this.context.getApplicationContext(), this.getCurrentPosition(), this.getDuration());
        Application.getInstance().getFirebaseTracker().onStreamStop(this.trackingData.getFirebaseTitle());
        if (this.trackingData.matomoTrackingData != null && StringUtils.isNotEmpty(this.trackingData.matomoTrackingData.getAction())) {
            Application.getInstance().getMatomoTracker().onStreamStop(this.trackingData.matomoTrackingData.getCategory(), this.trackingData.matomoTrackingData.getAction(), this.trackingData.matomoTrackingData.getName(), this.trackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStop(this.trackingData.getFirebaseTitle());
        }
    }

    /**
     * Errors only close the Quantyoo session. Firebase and Matomo receive no stop event here.
     */
    @Override
    public void onPlayerErrorEvent(String errorMsg) {
        sendQuantyooPlayStopEvent(this.context.getApplicationContext(), this.getCurrentPosition(), this.getDuration());
    }

    @Override
    public void onPlayerPauseEvent() {
        // A pause is reported to every tracker in the same way as a stop.
        sendQuantyooPlayStopEvent(this.context.getApplicationContext(), this.getCurrentPosition(), this.getDuration());
        Application.getInstance().getFirebaseTracker().onStreamStop(this.trackingData.getFirebaseTitle());
        if (this.trackingData.matomoTrackingData != null && StringUtils.isNotEmpty(this.trackingData.matomoTrackingData.getAction())) {
            Application.getInstance().getMatomoTracker().onStreamStop(this.trackingData.matomoTrackingData.getCategory(), this.trackingData.matomoTrackingData.getAction(), this.trackingData.matomoTrackingData.getName(), this.trackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStop(this.trackingData.getFirebaseTitle());
        }
    }

    @Override
    public void onPlayerEndedEvent() {
        // Completion sends the Quantyoo complete event, while Firebase and Matomo record an
        // ordinary stop.
        sendQuantyooPlayCompleteEvent(this.context.getApplicationContext(), getCurrentPosition(), getDuration());
        Application.getInstance().getFirebaseTracker().onStreamStop(this.trackingData.getFirebaseTitle());
        if (this.trackingData.matomoTrackingData != null && StringUtils.isNotEmpty(this.trackingData.matomoTrackingData.getAction())) {
            Application.getInstance().getMatomoTracker().onStreamStop(this.trackingData.matomoTrackingData.getCategory(), this.trackingData.matomoTrackingData.getAction(), this.trackingData.matomoTrackingData.getName(), this.trackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStop(this.trackingData.getFirebaseTitle());
        }
    }

    @Override
    public void onPlayerPositionInUnixTimeMs(long positionMs) {
        // Kept so that metaDataUpdater can fill the timestamp placeholder while the service is not
        // bound.
        positionUnixTimeMs = positionMs;
    }

    @Override
    public void onStreamStart() {
        // The live flag is refreshed from the service first, so the Quantyoo start and stop events
        // use the right event names and drop the position for live streams.
        if (trackingData != null) {
            trackingData.quantyooTrackingData.setLive(isLiveStream());
        }
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(
                    PlayerState.PLAYING, resolvePlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), exoPlayerService.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious()
            );
        }
        if (this.context instanceof MainActivity) {
            ((MainActivity) this.context).sendPlayerPositionToWebView();
        }
        // The notification is shown on every start, including resumes after a pause.
        MediaNotification.getInstance().show();

        if (isAdswizzEnabled() && getCurrentMediaInfos() != null) {
            Application.getInstance().getAdswizz().onPlayerStarted(getCurrentMediaInfos().getUrl());
        }

        // The AT Internet module is initialised lazily on first use. Video starts are tracked only
        // with a non-empty title, and live streams report duration 0 instead of the millisecond
        // duration cast to int.
        if (Application.getInstance() instanceof ATInternetModuleInterface && trackingData != null) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }
            if (this.videoMode) {
                if (StringUtils.isNotEmpty(trackingData.getAtinternetTitle()))
                    ((ATInternetModuleInterface) Application.getInstance()).atinternetStartTrackVideo(trackingData.getAtinternetTitle(), !isLiveStream() ? (int) getDuration() : 0);
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStartTrackAudio(trackingData.getAtinternetTitle(), !isLiveStream() ? (int) getDuration() : 0);
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && trackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this.context);
            }
            if (this.videoMode) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStartTrackVideo(trackingData.getIvwCategory(), "");
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStartTrackAudio(trackingData.getIvwCategory(), "");
            }
        }
    }

    @Override
    public void onStreamStop() {
        // Unlike onStreamComplete, the tag is read without a null check, so a current item must
        // exist when the service reports a stop.
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(
                    PlayerState.STOPPED, resolvePlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), exoPlayerService.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious()
            );
        }
        MediaNotification.getInstance().update();

        if (isAdswizzEnabled()) {
            String url = getCurrentMediaInfos() != null ? getCurrentMediaInfos().getUrl() : "";
            Application.getInstance().getAdswizz().onPlayerStopped(url);
        }
        if (Application.getInstance() instanceof ATInternetModuleInterface) {

            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }
            if (videoMode) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && trackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this.context);
            }
            if (this.videoMode) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackVideo();
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackAudio();
            }
        }
    }

    @Override
    public void onStreamBuffering() {
        // Buffering only updates the web view. The notification and the trackers are left
        // unchanged.
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(
                    PlayerState.BUFFERING, resolvePlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), exoPlayerService.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious()
            );
        }
    }

    @Override
    public void onStreamPause() {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(
                    PlayerState.PAUSED, resolvePlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), exoPlayerService.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious()
            );
        }
        MediaNotification.getInstance().update();

        // A pause counts as stopped for Adswizz, AT Internet and INFOnline, matching onStreamStop.
        if (isAdswizzEnabled()) {
            String url = getCurrentMediaInfos() != null ? getCurrentMediaInfos().getUrl() : "";

            Application.getInstance().getAdswizz().onPlayerStopped(url);
        }
        if (Application.getInstance() instanceof ATInternetModuleInterface) {

            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }
            if (videoMode) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && trackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this.context);
            }
            if (this.videoMode) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackVideo();
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackAudio();
            }
        }
    }

    @Override
    public void onStreamComplete() {
        // The web view receives both a FINISHED state change and a separate finished call with
        // reason "none" and the item tag.
        String tag = exoPlayerService.getCurrentMediaInfos() != null ? exoPlayerService.getCurrentMediaInfos().getTag() : "";
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(
                    PlayerState.FINISHED, resolvePlayerState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), tag, hasNext(), hasPrevious()
            );
            JavaScriptDispatcher.getInstance().dispatchPlayerFinishedFunction("none", tag);
        }
        MediaNotification.getInstance().update();

        // Progress updates stop here because the item has ended. A later resumeStream restarts
        // them.
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(this.context.getApplicationContext());

        if (isAdswizzEnabled()) {
            String url = getCurrentMediaInfos() != null ? getCurrentMediaInfos().getUrl() : "";

            Application.getInstance().getAdswizz().onPlayerStopped(url);
        }
        if (Application.getInstance() instanceof ATInternetModuleInterface) {

            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }
            if (videoMode) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && trackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this.context);
            }
            if (this.videoMode) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackVideo();
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackAudio();
            }
        }
    }

    public boolean isAdswizzEnabled() {
        boolean isEnabled = false;
        // Without a play bundle this is false, even when client-side ad data exists. For example,
        // startStream with null metadata never reports to Adswizz.
        if (metaData != null && metaData.playBundle != null) {
            isEnabled = metaData.playBundle.getBoolean("withAdswizz", false) || Application.getInstance().getAdswizz().hasClientSideAdResponseData();
        }
        return isEnabled;
    }

    @Override
    public void onStreamError(Exception e) {
        if (JavaScriptDispatcher.getInstance() != null) {
            // Sends only the exception message to the web view, which may be null, and then
            // refreshes the notification.
            JavaScriptDispatcher.getInstance().dispatchPlayerErrorFunction(e.getMessage());
        }

        MediaNotification.getInstance().update();
    }

    /**
     * Sends a Matomo event built from the given tracking data, with the event name as category
     */
    public void sendMatomoMediaTrackingEvent(MatomoTrackingData matomoTrackingParameter, String eventName) {
        // Whatever category the parameters held is replaced by eventName before the event goes
        // out.
        Map<String, Object> params = matomoTrackingParameter.getMatomoTrackingParameter();
        params.put("category", eventName);
        Application.getInstance().getMatomoTracker().matomoEvent(params);
    }
    public void sendQuantyooMediaTrackingEvent(String eventName, Context ctx, long position, long duration) {
        // Milliseconds become whole seconds by integer division. For example, position 95400 and
        // duration 0 give playback-position 95 and no playback-total. The -1 passed for live
        // streams leaves both keys out.
        Map<String, Object> payloadMap = QuantyooTrackingData.getPayloadMap(this.trackingData.quantyooTrackingData);
        if (duration > 0) {
            payloadMap.put("playback-total", duration / 1000);
        }
        if (position >= 0) {
            payloadMap.put("playback-position", position / 1000);
        }
        Application.getInstance().getQuantyooTracker().fireMediaTrackingEvent(ctx, eventName, payloadMap);
    }

    public void sendQuantyooPlayStartEvent(final Context ctx, long position, long duration) {
        if (this.trackingData != null) {
            // Live streams send "fix:stream:start" with no position or duration, and on-demand
            // streams send "fix:media:start" with both.
            boolean isLiveStream = this.trackingData.quantyooTrackingData.isLive;
            if (isLiveStream) {
                position = -1;
                duration = -1;
            }
            sendQuantyooMediaTrackingEvent(isLiveStream ? "fix:stream:start" : "fix:media:start", ctx, position, duration);
        }
    }

    public void sendQuantyooPlayStopEvent(final Context ctx, long position, long duration) {
        if (this.trackingData != null) {
            // For live streams this is reported as a stream stop, and for on-demand streams as a
            // media pause.
            boolean isLiveStream = this.trackingData.quantyooTrackingData.isLive;
            if (isLiveStream) {
                position = -1;
                duration = -1;
            }
            sendQuantyooMediaTrackingEvent(isLiveStream ? "fix:stream:stop" : "fix:media:pause", ctx, position, duration);
        }
    }

    public void sendQuantyooPlayCompleteEvent(final Context ctx, long position, long duration) {
        if (this.trackingData != null) {
            // Sends the complete event under one name for both live and on-demand, with the
            // position and duration passed in unchanged.
            sendQuantyooMediaTrackingEvent("fix:media:complete", ctx, position, duration);
        }
    }

    /**
     * Rebuilds metadata from the item's bundle with the video flag false and refreshes the
     * notification. When rememberLastPos is set, it saves progress using the same map as
     * saveLastPosition, with no recently played item id. It does not stop running updates when the
     * flag is unset.
     */
    public void checkAndSaveProgressForThisMediaInfos(Context ctx, ExoPlayerService.MediaInfos mediaInfos, boolean withPlaylist) {
        if (mediaInfos != null && mediaInfos.getPlayBundle() != null) {
            Bundle playBundle = mediaInfos.getPlayBundle();
            this.updateCurrentPlayerMetadataFromPlayBundle(ctx, playBundle, false, withPlaylist);
            MediaNotification.getInstance().with(ctx).updateMetaData(this.metaData, false);
            if (playBundle.getBoolean("rememberLastPos", false)) {
                String urlHash = this.metaData.urlHash;
                // convert bundle to map
                Map<String, Object> _bundleMap = Utils.bundleToMap(playBundle);
                _bundleMap.put("id", urlHash);
                _bundleMap.put("typ", "player.state.progress.info");
                _bundleMap.put("ts", Utils.getUnixTimestamp());
                _bundleMap.remove("rememberLastPos");

                if (_bundleMap.containsKey("rememberTimeout")) {
                    _bundleMap.put("timeout", _bundleMap.get("rememberTimeout"));
                    _bundleMap.remove("rememberTimeout");
                }
                PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(ctx.getApplicationContext(), _bundleMap, null);
            }
        }
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        if (this.exoPlayerService != null) {
            // Refreshes the cache while connected, so later calls can still return the last token
            // after the service is gone.
            this.mediaSessionToken = this.exoPlayerService.getMediaSessionToken();
        }
        return this.mediaSessionToken;
    }

    public void handleStopFromNotification(Context ctx) {
        // For a playing non-audio stream the button only pauses. For audio it stops the player and
        // the service. A non-audio stream that is not playing is left alone.
        if (!this.isAudioStream() && this.isPlaying()) {
            this.exoPlayerService.pause();
        } else {
            if (this.exoPlayerService != null && this.isAudioStream()) {
                this.exoPlayerService.stop();
            }
            if (this.isAudioStream()) {
                ctx.stopService(new Intent(ctx, ExoPlayerService.class));
            }
        }
    }

    public void setMaxBitrate(int maxBitrate) {
        // Changes the bitrate cap of the current stream only. Playlist items keep the caps they
        // were built with.
        if (this.exoPlayerService != null) {
            this.exoPlayerService.setMaxBitrateForCurrentStream(maxBitrate);
        }
    }

    /**
     * Start Stream With ExoPlayer Url Preparation
     *
     * @param playerPlayData PlayerPlayCommandObject
     */
    public void playStream(PlayerPlayData playerPlayData) {
        startStream(playerPlayData);
    }

    @Override
    public void onIcyMetaDataReceived(String streamTitle, String streamURL, HashMap<String, String> streamMetaData) {
        // Every ICY key is forwarded to Adswizz, and the stream title goes to the web view.
        for (String key : streamMetaData.keySet()) {
            Application.getInstance().getAdswizz().adswizzOnMetadata(key, streamMetaData.get(key));
        }

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerMetaFunction(streamTitle);
        }
    }

    public void sendFakeBufferingPlayerStateToWeb() {
        if (JavaScriptDispatcher.getInstance() != null) {
            // Sends BUFFERING with zero duration, position and buffer and no next or previous
            // item. This reads the current item from the service, which must therefore be
            // connected when a dispatcher exists.
            String tag = exoPlayerService.getCurrentMediaInfos() != null ? exoPlayerService.getCurrentMediaInfos().getTag() : "";
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(
                    PlayerState.BUFFERING, resolvePlayerState(), 0, 0, 0, 0, tag, false, false
            );
        }
    }

    /**
     * The cover path is used as the document id. Returns null when the document has no attachment
     * or the data cannot be decoded, and the stream is closed either way.
     */
    private Bitmap loadCoverBitmap(SyncDocumentStore dataStore, String docId) {
        Bitmap bitmap = null;
        Attachment currentAtt = dataStore.getAttachmentFromDoc(docId);
        if (currentAtt != null) {
            try (InputStream in = currentAtt.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public void onIcyHeadersReceived(int bitrate, String genre, String name, String url, boolean isPublicRadio) {

    }

    @Override
    public void onPlayerBufferEvent() {

    }

    @Override
    public void onPlayerSeekEvent() {

    }

    @Override
    public void onPlayItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {
        // On every item change, when Adswizz applies, the URL of the passed MediaInfos is reported
        // as stopped.
        if (isAdswizzEnabled()) {
            Application.getInstance().getAdswizz().onPlayerStopped(mediaInfos.getUrl());
        }
    }

    @Override
    public void onMetaDataUpdate(String title, String url) {
    }

    @Override
    public void onAudioTrackCreated(AudioTrack audioTrack) {
    }
}
