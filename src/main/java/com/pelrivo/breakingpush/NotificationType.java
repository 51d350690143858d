package com.pelrivo.breakingpush;

/**
 * Types of a push notification. The lower-case name is the value of the "typ" data key.
 */
public enum NotificationType {
    SYSTEM, TEXT, ARTICLE, IMAGE, COLLAGE, VIDEO, AUDIO, SILENT
}
