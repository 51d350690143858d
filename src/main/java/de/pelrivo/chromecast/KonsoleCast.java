/*
 * Wraps the Cast framework and MediaRouter in one eagerly created object that finds
 * remote-playback devices, follows the Cast session and controls media on the connected receiver.
 * enableCastFeature(true) must come before init, which obtains the CastContext, current session,
 * MediaRouter, route selector and Handler. setKonsoleCastListener then registers three callbacks:
 * the router callback, the session listener and the remote media callback. It also schedules a
 * route discovery pass that reports the current devices and connection state. Router, session,
 * progress and status events update the shared fields (session, device map, position, duration,
 * connected flag) and are forwarded to the single listener. The playback methods act only while a
 * connected session has a RemoteMediaClient.
 */
package de.pelrivo.chromecast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import de.pelrivo.chromecast.listeners.KonsoleCastListener;
import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.chromecast.utils.CastPlayerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KonsoleCast {
    /**
     * Created when the class loads. The constructor is package-private, so callers normally go
     * through getInstance.
     */
    private static KonsoleCast instance = new KonsoleCast();
    /**
     * Static, so it gates init and most public methods for every user of the singleton.
     */
    private static boolean castFeatureEnabled = false;
    private CastContext castContext;
    private CastSession castSession;
    private MediaRouteSelector routeSelector;
    private MediaRouter mediaRouter;
    private Handler handler;
    private KonsoleCastListener listener;
    /**
     * Keyed by DiscoveredDevice.deviceId, so a route reported again replaces its earlier entry.
     * init replaces the whole map.
     */
    private Map<String, DiscoveredDevice> discoveredDevices = new HashMap<>();

    private boolean initialized = false;
    private boolean castDeviceConnected = false;
    /**
     * -1 means unknown. The value is filled by onSessionEnding and the progress listener, and
     * reported with the disconnect events.
     */
    private long position = -1L;
    private long duration = -1L;

    /**
     * Reached only after setKonsoleCastListener has run addSessionListener. Most callbacks refresh
     * castSession from the session manager, while started and resumed take the session passed in.
     * Each callback also keeps castDeviceConnected in step with the events.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionEnded(CastSession castSession, int error) {
            KonsoleCast.this.castSession = castContext.getSessionManager().getCurrentCastSession();

            if(listener != null){
                // Before the disconnect event, reports a player-state change built from the last
                // known duration and position fields. The position was saved by onSessionEnding.
                listener.onPlayerStateChanged(CastPlayerState.PAUSED.ordinal(), CastPlayerState.PLAYING.ordinal(), duration, position);
                listener.onCastDeviceDisconnected(new KonsoleCastDevice(castSession.getCastDevice()), position);
            }
            // Only the position is reset here; duration keeps its last value until a suspend or a
            // new progress update.
            position = -1;
            castDeviceConnected = false;

        }

        @Override
        public void onSessionEnding(CastSession castSession) {
            KonsoleCast.this.castSession = castContext.getSessionManager().getCurrentCastSession();

            // Reads the position from the ending session passed in, not from the refreshed field,
            // so onSessionEnded can report where playback was.
            RemoteMediaClient controller = castSession.getRemoteMediaClient();
            if(controller != null) {
                position = controller.getApproximateStreamPosition();
            }

            if (listener != null) {
                listener.onCastDeviceDisconnecting(null);
            }

        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int error) {
            KonsoleCast.this.castSession = castContext.getSessionManager().getCurrentCastSession();

            if (listener != null) {
                listener.onCastDeviceConnectionError(null);
            }
            castDeviceConnected = false;
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
            // Uses the session argument directly so that later playback calls act on the session
            // that just resumed.
            KonsoleCast.this.castSession = castSession;

            if (listener != null) {
                listener.onCastDeviceConnected(new KonsoleCastDevice(castSession.getCastDevice()));
            }
            castDeviceConnected = true;
        }

        @Override
        public void onSessionResuming(CastSession castSession, String sessionId) {
            KonsoleCast.this.castSession = castContext.getSessionManager().getCurrentCastSession();

            if (listener != null) {
                listener.onCastDeviceConnecting(null);
            }
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int error) {
            KonsoleCast.this.castSession = castContext.getSessionManager().getCurrentCastSession();

            if (listener != null) {
                listener.onCastDeviceConnectionError(null);
            }
            castDeviceConnected = false;
        }

        @Override
        public void onSessionStarted(CastSession castSession, String sessionId) {
            KonsoleCast.this.castSession = castSession;

            if (listener != null) {
                listener.onCastDeviceConnected(new KonsoleCastDevice(castSession.getCastDevice()));
            }
            castDeviceConnected = true;

        }

        @Override
        public void onSessionStarting(CastSession castSession) {
            if (listener != null) {
                listener.onCastDeviceConnecting(null);
            }
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int error) {
            KonsoleCast.this.castSession = castContext.getSessionManager().getCurrentCastSession();

            if(listener != null){
                listener.onPlayerStateChanged(CastPlayerState.PAUSED.ordinal(), CastPlayerState.PLAYING.ordinal(), duration, position);
                listener.onCastDeviceDisconnected(new KonsoleCastDevice(castSession.getCastDevice()), position);
            }
            // A suspend resets both position and duration, unlike onSessionEnded.
            position = -1L;
            duration = -1L;
            castDeviceConnected = false;

        }
    };
    private final RemoteMediaClient.Callback remoteMediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onMetadataUpdated() {
            super.onMetadataUpdated();
        }

        @Override
        public void onStatusUpdated() {
            // Each status change from the receiver is forwarded to the listener as a mapped player
            // state.
            super.onStatusUpdated();
            playerStateChangeUpdate();
        }
    };
    private final MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteAdded(router, info);
            // Only routes that support remote playback are kept, which matches the category in
            // routeSelector.
            if (!info.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                return;
            }
            DiscoveredDevice device = new DiscoveredDevice(info);
            // put overwrites an entry with the same id, so onRouteChanged refreshes an existing
            // device instead of duplicating it.
            KonsoleCast.this.discoveredDevices.put(device.deviceId, device);
            if(listener != null) {
                // The listener gets a new list on each change, in HashMap iteration order, which
                // is not a fixed order.
                listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
            }

        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteChanged(router, info);
            if (!info.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                return;
            }
            DiscoveredDevice device = new DiscoveredDevice(info);
            KonsoleCast.this.discoveredDevices.put(device.deviceId, device);
            if(listener != null) {
                listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteRemoved(router, info);
            if (!info.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                return;
            }
            // A DiscoveredDevice is built here only to derive the same key that was used when the
            // route was added.
            DiscoveredDevice device = new DiscoveredDevice(info);
            KonsoleCast.this.discoveredDevices.remove(device.deviceId);
            if(listener != null) {
                listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteSelected(router, info);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteUnselected(router, info);
        }
    };


    /**
     * Registered with a 10000 ms interval. It stores the latest position and duration so the
     * session callbacks can report them after the receiver goes away.
     */
    RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progress, long duration) {
            position = progress;
            KonsoleCast.this.duration = duration;
            if(listener != null) {
                listener.onStreamProgressUpdate(progress, duration);
            }
        }
    };

    /**
     * Posted 1300 ms after the router callback is registered. It rebuilds the device map from
     * MediaRouter, reports the connection state and device list, and sends one player-state
     * update.
     */
    private final Runnable routeDiscoveryTask = new Runnable() {
        @Override
        public void run() {
            if(mediaRouter == null){
                return;
            }
            List<MediaRouter.RouteInfo> discoveredRoutes = mediaRouter.getRoutes();
            // An empty route list leaves the previous map untouched and sends no events.
            if(discoveredRoutes == null || discoveredRoutes.size() <= 0){
                return;
            }
            // The map is cleared first, so devices no longer returned by getRoutes disappear from
            // the next list.
            discoveredDevices.clear();
            for (MediaRouter.RouteInfo route : discoveredRoutes) {
                if (!route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    continue;
                }
                DiscoveredDevice device = new DiscoveredDevice(route);
                KonsoleCast.this.discoveredDevices.put(device.deviceId, device);
            }
            boolean castDisconnected = true;
            castSession = castContext.getSessionManager().getCurrentCastSession();
            if(castSession != null && castSession.isConnected()){
                castDisconnected = false;
                if(listener != null) {
                    listener.onCastDeviceConnected(new KonsoleCastDevice(castSession.getCastDevice()));
                }
                castDeviceConnected = true;
            }
            // With no connected session, the listener gets a disconnect event with an empty device
            // and position -1, so it starts from a known state.
            if(castDisconnected && listener != null){
                listener.onCastDeviceDisconnected(new KonsoleCastDevice(), -1L);
            }
            if (listener != null) {
                listener.availableCastDevices(new ArrayList<>(discoveredDevices.values()));
            }
            playerStateChangeUpdate();
            // The progress listener is attached only while media is playing. Removing it before
            // adding it keeps a single registration.
            if (castSession != null && isPlaying()) {
                final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if(remoteMediaClient != null) {
                    remoteMediaClient.removeProgressListener(progressListener);
                    remoteMediaClient.addProgressListener(progressListener, 10000);
                }
            }

        }
    };

    KonsoleCast() {

    }

    public static void enableCastFeature(boolean enable) {
        castFeatureEnabled = enable;
    }

    public static KonsoleCast getInstance() {
        return instance;
    }

    /**
     * Unregistering first means repeated calls leave exactly one registration of the callback.
     */
    private void registerRemoteCallback() {
        if (castSession != null && castSession.getRemoteMediaClient() != null) {
            castSession.getRemoteMediaClient().unregisterCallback(remoteMediaCallback);
            castSession.getRemoteMediaClient().registerCallback(remoteMediaCallback);
        }
    }

    private void addMediaRouterCallback() {
        if (mediaRouter != null) {
            mediaRouter.removeCallback(mediaRouterCallback);
            // CALLBACK_FLAG_REQUEST_DISCOVERY makes MediaRouter actively scan for routes matching
            // the selector.
            mediaRouter.addCallback(routeSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            mediaRouter.getRoutes();
            // handler is set by init together with mediaRouter, so it is non-null whenever this
            // branch runs.
            handler.postDelayed(routeDiscoveryTask, 1300);
        }
    }

    private void addSessionListener() {
        if (castContext == null) {
            return;
        }
        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
    }

    private void unregisterRemoteCallback() {
        if (castSession != null && castSession.getRemoteMediaClient() != null) {
            castSession.getRemoteMediaClient().unregisterCallback(remoteMediaCallback);
        }
    }

    private void removeMediaRouterCallback() {
        if (mediaRouter != null) {
            mediaRouter.removeCallback(mediaRouterCallback);
        }
    }

    private void removeSessionListener() {
        if (castContext == null) {
            return;
        }
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
    }

    /**
     * Seeking is allowed only when media is loaded and its duration is positive. A stream
     * reporting 0 is treated as live and cannot seek, the opposite of isLiveStream.
     */
    public boolean canSeek() {
        if (castSession == null || !castSession.isConnected()) {
            return false;
        }
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return false;
        }
        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        if (mediaInfo == null) {
            return false;
        }
        return remoteMediaClient.getStreamDuration() > 0L;
    }

    /**
     * This drops the references without unregistering anything, and removeKonsoleCastListener
     * returns early once initialized is false. Callers therefore need removeKonsoleCastListener
     * before clean. The handler and listener fields are kept.
     */
    public void clean() {
        initialized = false;
        discoveredDevices.clear();
        mediaRouter = null;
        routeSelector = null;
        castSession = null;
        castContext = null;
    }

    /**
     * Returns -1 when there is no connected session or no media client.
     */
    public long getCurrentPosition() {
        if (!isConnected()) {
            return -1L;
        }
        RemoteMediaClient mediaClient = castSession.getRemoteMediaClient();
        if (mediaClient == null) {
            return -1L;
        }
        return mediaClient.getApproximateStreamPosition();
    }

    public long getDuration() {
        if (!isConnected()) {
            return -1L;
        }
        RemoteMediaClient mediaClient = castSession.getRemoteMediaClient();
        if (mediaClient == null) {
            return -1L;
        }
        return mediaClient.getStreamDuration();
    }

    public boolean hasCurrentMediaItem() {
        // Locks the same monitor that isConnected takes again, which is allowed because Java
        // monitors are reentrant.
        synchronized (this) {
            if (!isConnected()) {
                return false;
            }
            RemoteMediaClient mediaClient = castSession.getRemoteMediaClient();
            if (mediaClient == null) {
                return false;
            }
            return mediaClient.getCurrentItem() != null;
        }
    }

    /**
     * If the feature is disabled, this only marks the object uninitialized and leaves the existing
     * references in place.
     */
    public void init(Context c) {
        if (!isCastFeatureEnabled()) {
            initialized = false;
            return;
        }
        discoveredDevices = new HashMap<>();
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one. The route discovery task later runs on that thread.
        handler = new Handler();
        castContext = CastContext.getSharedInstance(c);
        castSession = castContext.getSessionManager().getCurrentCastSession();
        mediaRouter = MediaRouter.getInstance(c);
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        initialized = true;
    }

    /**
     * castDeviceConnected is set only by the session listener and the discovery task. It therefore
     * reflects only events seen after setKonsoleCastListener.
     */
    public boolean isCastDeviceConnected() {
        synchronized (this) {
            if (!initialized) return false;
            return castDeviceConnected;
        }
    }

    public boolean isCastFeatureEnabled() {
        return castFeatureEnabled;
    }

    public boolean isConnected() {
        synchronized (this) {
            if (!castFeatureEnabled || !initialized) return false;
            return castSession != null && castSession.isConnected();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Loaded media with a duration of 0 or less counts as live. Without media, or when not
     * connected, the result is false.
     */
    public boolean isLiveStream() {
        if (!isConnected()) {
            return false;
        }
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return false;
        }
        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        if (mediaInfo == null)
            return false;

        return remoteMediaClient.getStreamDuration() <= 0;
    }

    public boolean isPlaying() {
        if (!isConnected()) {
            return false;
        }
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return false;
        }
        return remoteMediaClient.isPlaying();
    }

    public void pause() {
        if (!castFeatureEnabled || !initialized) return;
        if (castSession != null && castSession.isConnected()) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.pause();
            }
        }
    }

    /**
     * Returns true as soon as the load request is sent; the result of load is not awaited. The
     * cover image is added only when its URL is non-blank. A start position is set only when it is
     * above 0, so 0 or a negative value starts from the beginning. Autoplay is always on.
     */
    public boolean playCastMedia(KonsoleCastMedia media) {
        if (!castFeatureEnabled || !initialized) {
            return false;
        }
        if (castSession == null || !castSession.isConnected()) {
            return false;
        }

        final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return false;
        }

        registerRemoteCallback();

        MediaMetadata movieMetadata = new MediaMetadata();

        movieMetadata.putString(MediaMetadata.KEY_TITLE, media.getTitle());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, media.getSubTitle());
        if (media.getCoverUrl() != null && media.getCoverUrl().trim().length() > 0) {
            movieMetadata.addImage(new WebImage(Uri.parse(media.getCoverUrl())));
        }
        MediaInfo mediaInfo = new MediaInfo.Builder(media.getContentUrl()).setStreamType(media.getStreamType())
                .setContentType(media.getContentType())
                .setMetadata(movieMetadata)
                .build();

        MediaLoadRequestData.Builder builder = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true);
        if (media.getStartPos() > 0) {
            builder.setCurrentTime(media.getStartPos());
        }
        remoteMediaClient.load(builder.build());

        // The progress listener is re-attached after each load, with removal first so it is never
        // registered twice.
        remoteMediaClient.removeProgressListener(progressListener);
        remoteMediaClient.addProgressListener(progressListener, 10000);
        return true;
    }

    /**
     * Maps the receiver's state to CastPlayerState. LOADING and BUFFERING both become BUFFERING,
     * and any other value stays UNKNOWN. UNKNOWN is passed as the second state argument, and the
     * duration and position are read live from the client.
     */
    public void playerStateChangeUpdate() {
        if (!isConnected()) {
            return;
        }
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        int state = remoteMediaClient.getPlayerState();
        CastPlayerState playerState = CastPlayerState.UNKNOWN;
        switch (state) {
            case MediaStatus.PLAYER_STATE_IDLE:
                playerState = CastPlayerState.IDLE;
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING:
                playerState = CastPlayerState.BUFFERING;
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                playerState = CastPlayerState.PAUSED;
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                playerState = CastPlayerState.PLAYING;
                break;
        }
        if (listener != null) {
            listener.onPlayerStateChanged(playerState.ordinal(), CastPlayerState.UNKNOWN.ordinal(), remoteMediaClient.getStreamDuration(), remoteMediaClient.getApproximateStreamPosition());
        }
    }

    /**
     * Does nothing before a successful init. Otherwise it clears the listener and removes all
     * three registrations made by setKonsoleCastListener.
     */
    public void removeKonsoleCastListener() {
        if (!castFeatureEnabled || !initialized) return;

        listener = null;

        removeMediaRouterCallback();
        removeSessionListener();
        unregisterRemoteCallback();
    }

    public boolean resume() {
        if (!castFeatureEnabled || !initialized) return false;
        if (castSession == null || !castSession.isConnected()) {
            return false;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return false;
        }
        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        // Play is sent only when media is already loaded. The remote callback and progress
        // listener are re-attached so updates resume along with playback.
        if (mediaInfo != null) {
            registerRemoteCallback();
            remoteMediaClient.play();
            remoteMediaClient.removeProgressListener(progressListener);
            remoteMediaClient.addProgressListener(progressListener, 10000);
            return true;
        }
        return false;
    }

    /**
     * With forward, startAt is an offset added to the current position; otherwise it is an
     * absolute position. For VOD the result is capped at the duration: duration 600000, position
     * 590000 and a forward offset of 30000 gives 620000, capped to 600000. Live streams are not
     * capped. RESUME_STATE_UNCHANGED keeps the current play or pause state.
     */
    public boolean seek(boolean forward, long startAt) {
        if (castSession == null || !castSession.isConnected()) {
            return false;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return false;
        }
        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        if (mediaInfo != null) {
            long newPos = -1;
            if (remoteMediaClient.getStreamDuration() > 0) { //VOD MediaStream
                newPos = forward ? (startAt + remoteMediaClient.getApproximateStreamPosition()) : startAt;
                newPos = Math.min(newPos, remoteMediaClient.getStreamDuration());
            } else { //Live MediaStream
                newPos = forward ? (startAt + remoteMediaClient.getApproximateStreamPosition()) : startAt;
            }
            remoteMediaClient.seek(new MediaSeekOptions.Builder()
                    .setPosition(newPos)
                    .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                    .build());
            return true;
        }
        return false;
    }

    /**
     * Silently ignored unless the feature is enabled and init has run. Afterwards events flow to
     * the given listener, starting with the discovery pass 1300 ms later.
     */
    public void setKonsoleCastListener(KonsoleCastListener l) {
        if (!castFeatureEnabled || !initialized) return;

        listener = l;

        addMediaRouterCallback();
        addSessionListener();
        registerRemoteCallback();
    }

    public void showCastConnectionDialog(Context c) {
        if (!castFeatureEnabled || !initialized) return;

        // Builds a selector with the same remote-playback category as routeSelector, so the dialog
        // lists the same kind of routes as the discovery callbacks.
        MediaRouteSelector mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();

        MediaRouteChooserDialog mediaRouteChooserDialog = new MediaRouteChooserDialog(c);
        mediaRouteChooserDialog.setRouteSelector(mediaRouteSelector);
        mediaRouteChooserDialog.show();
    }

    public void showCastControllerDialog(Context c) {
        if (!castFeatureEnabled || !initialized) return;

        MediaRouteControllerDialog mediaRouteControllerDialog = new MediaRouteControllerDialog(c);
        mediaRouteControllerDialog.show();
    }

    public void startIntentSession(Intent intent) {
        // Needs castContext, which is set only by a successful init. Before that, or with a null
        // intent, nothing happens.
        if (castContext == null || intent == null) return;
        castContext.getSessionManager().startSession(intent);
    }

    public void stop() {
        // Unlike pause, this checks only for a connected session, not the feature flag or
        // initialized.
        if (castSession == null || !castSession.isConnected()) return;
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
        }
    }

    public void updateCurrentMediaItemMetadata(String locationId, String serviceId, String contentId) {
    }

}
