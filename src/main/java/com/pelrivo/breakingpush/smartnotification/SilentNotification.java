package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;

import com.pelrivo.breakingpush.NotificationType;

import java.util.Map;

/**
 * Push that only delivers its payload to the app. SmartNotificationManager never posts it.
 */
public class SilentNotification extends SmartNotification {

    public SilentNotification(Context context, int recoveredID, Map<String, String> data) {
        super(context, recoveredID, data);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.SILENT;
    }
}
