/*
 * Immutable holder for one channel's settings, created by NotificationChannelConfigParser, that
 * turns them on request into the platform's android.app.NotificationChannel.
 */
package com.pelrivo.breakingpush.utils;

import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * A notification channel as configured in the channel config xml.
 */
public class NotificationChannel {

    private final String id;
    private final CharSequence name;
    private final String description;
    /**
     * Passed unchanged to the platform channel; the parser fills in
     * NotificationManager.IMPORTANCE_DEFAULT when the attribute is missing.
     */
    private final int importance;
    private final boolean showBadge;

    public NotificationChannel(String id, CharSequence name, String description, int importance, boolean showBadge) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.importance = importance;
        this.showBadge = showBadge;
    }

    public String getId() {
        return id;
    }

    /**
     * Callable only on API 26 (O) and above, where the platform channel class exists; each call
     * builds a new platform object and does not register it with the NotificationManager.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public android.app.NotificationChannel getAndroidNotificationChannel() {
        android.app.NotificationChannel channel = new android.app.NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(showBadge);
        return channel;
    }
}
