/*
 * Value object for one received notification. The constructor stores all eight values as given,
 * without checks or copies. Of these, only the notification id has a getter.
 */
package com.pelrivo.breakingpush.utils;

/**
 * The record of the last received notification as stored in the preferences.
 */
public class NotificationData {

    private final String notificationId;
    private final String deviceId;
    private final String state;
    private final String additionalData;
    /**
     * The timestamp is a long held next to receivedTime, which is a string; this class does not
     * convert between the two.
     */
    private final long timestamp;
    private final String receivedTime;
    private final String actionData;
    private final String landingURL;

    public NotificationData(String notificationId, String deviceId, String state, String additionalData,
                            long timestamp, String receivedTime, String actionData, String landingURL) {
        this.notificationId = notificationId;
        this.deviceId = deviceId;
        this.state = state;
        this.additionalData = additionalData;
        this.timestamp = timestamp;
        this.receivedTime = receivedTime;
        this.actionData = actionData;
        this.landingURL = landingURL;
    }

    public String getNotificationId() {
        return notificationId;
    }
}
