package com.pelrivo.breakingpush.smartnotification.listeners;

import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;

/**
 * Receives the events of the push notifications (created, clicked, deleted, action).
 */
public interface KonsolePushListener {

    void onNotificationEvent(NotificationType type, String action, NotificationEvent event, String data, String payload);
}
