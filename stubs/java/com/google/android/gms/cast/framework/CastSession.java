/*
 * Stand-in for Google Play services' cast framework (play-services-cast-framework): the session
 * with the stand-in cast device and its media player.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient;

    CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
        this.remoteMediaClient = new RemoteMediaClient(this);
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
