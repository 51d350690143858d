/*
 * Stand-in for Google Play services' cast framework (play-services-cast-framework): a session
 * with a receiver device. SessionManager marks it connected and disconnected.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
    private boolean connected;

    Session() {
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
