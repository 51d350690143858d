package com.pelrivo.breakingpush;

/**
 * Events of a notification that are passed on to the registered KonsolePushListeners.
 */
public enum NotificationEvent {
    CREATED, CLICKED, DELETED, ACTION
}
