/*
 * Keeps the registered KonsolePushListeners in registration order and relays each notification
 * event to all of them on the calling thread. Null and already registered listeners are ignored,
 * and the copy-on-write list lets a listener unregister while an event is being delivered.
 */
package com.pelrivo.breakingpush.smartnotification;

import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the notification events on to every registered KonsolePushListener.
 */
public class InteractionManager {

    private static InteractionManager instance;

    private final List<KonsolePushListener> listeners = new CopyOnWriteArrayList<>();

    public static InteractionManager getInstance() {
        if (instance == null) {
            instance = new InteractionManager();
        }
        return instance;
    }

    public void registerListener(KonsolePushListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(KonsolePushListener listener) {
        listeners.remove(listener);
    }

    public void onNotificationEvent(NotificationType type, String action, NotificationEvent event, String data, String payload) {
        for (KonsolePushListener listener : listeners) {
            // An exception from a listener propagates and the listeners after it are not called.
            listener.onNotificationEvent(type, action, event, data, payload);
        }
    }
}
