/*
 * Stand-in for Google Play services' cast framework (play-services-cast-framework): keeps the
 * current cast session. The stand-in device starts a session when its media route is selected
 * and ends it when the route is unselected; listeners hear of it on the main looper.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SessionManager {
    // the extra the real SDK reads in startSession: the id of the media route to cast to
    private static final String CAST_INTENT_TO_CAST_ROUTE_ID_KEY = "CAST_INTENT_TO_CAST_ROUTE_ID_KEY";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<SessionManagerListener<?>, Class<?>> listeners = new LinkedHashMap<>();
    private CastSession currentSession;

    SessionManager(Context context) {
        this.context = context;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.put(listener, sessionClass);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class sessionClass) {
        listeners.remove(listener);
    }

    /**
     * Selects the media route named by the intent's route id extra, which starts a session on
     * its device. The selection waits for the main looper, so that a router that was just created
     * has synced its system routes first (that sync selects the default route).
     */
    public void startSession(Intent intent) {
        Bundle extras = intent.getExtras();
        final String routeId = extras != null ? extras.getString(CAST_INTENT_TO_CAST_ROUTE_ID_KEY) : null;
        if (routeId == null) {
            return;
        }
        intent.removeExtra(CAST_INTENT_TO_CAST_ROUTE_ID_KEY);
        handler.post(() -> {
            for (MediaRouter.RouteInfo route : MediaRouter.getInstance(context).getRoutes()) {
                if (routeId.equals(route.getId())) {
                    route.select();
                    return;
                }
            }
        });
    }

    /**
     * Called by the device when its route is selected: starting now, connected and started once
     * the main looper gets to it.
     */
    void startDeviceSession(CastDevice device) {
        final CastSession session = new CastSession(device);
        currentSession = session;
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarting(session);
        }
        final String sessionId = UUID.randomUUID().toString();
        handler.post(() -> {
            if (currentSession != session) {
                return;
            }
            session.setConnected(true);
            for (SessionManagerListener<Session> listener : listenersFor(session)) {
                listener.onSessionStarted(session, sessionId);
            }
        });
    }

    /**
     * Called by the device when its route is unselected.
     */
    void endDeviceSession() {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        session.setConnected(false);
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnded(session, 0);
        }
    }

    @SuppressWarnings("unchecked")
    private List<SessionManagerListener<Session>> listenersFor(Session session) {
        List<SessionManagerListener<Session>> result = new ArrayList<>();
        for (Map.Entry<SessionManagerListener<?>, Class<?>> entry : listeners.entrySet()) {
            if (entry.getValue().isInstance(session)) {
                result.add((SessionManagerListener<Session>) entry.getKey());
            }
        }
        return result;
    }
}
