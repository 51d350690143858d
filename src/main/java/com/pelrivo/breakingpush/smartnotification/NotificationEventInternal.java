package com.pelrivo.breakingpush.smartnotification;

/**
 * Events sent from a notification's views to SmartNotificationActionReceiver. The name is the
 * action prefix: "<EVENT>.<id>".
 */
public enum NotificationEventInternal {
    DELETE, NOTIFICATION_CLICK, IMAGE_BUTTON_CLICK, HIDE_DETAILS, PLAY_VIDEO, PLAY_AUDIO, STOP_AUDIO
}
