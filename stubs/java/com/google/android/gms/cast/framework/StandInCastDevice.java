/*
 * Stand-in for a Chromecast on the network, as Google Play services' cast framework finds it:
 * a media route provider with one remote playback route. Selecting the route starts a cast
 * session on it, unselecting ends it. No network: its media player is the session's
 * RemoteMediaClient.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

class StandInCastDevice extends MediaRouteProvider {
    static final String DEVICE_ID = "standin-chromecast";
    static final String FRIENDLY_NAME = "Stand-in Chromecast";
    static final String MODEL_NAME = "Stand-in";

    private final SessionManager sessionManager;

    StandInCastDevice(Context context, SessionManager sessionManager) {
        super(context);
        this.sessionManager = sessionManager;

        IntentFilter remotePlayback = new IntentFilter();
        remotePlayback.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(DEVICE_ID, FRIENDLY_NAME)
                .addControlFilter(remotePlayback)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        if (!DEVICE_ID.equals(routeId)) {
            return null;
        }
        return new RouteController() {
            @Override
            public void onSelect() {
                sessionManager.startDeviceSession(new CastDevice(DEVICE_ID, FRIENDLY_NAME, MODEL_NAME));
            }

            @Override
            public void onUnselect(int reason) {
                sessionManager.endDeviceSession();
            }
        };
    }
}
