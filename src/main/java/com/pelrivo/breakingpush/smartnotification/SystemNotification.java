/*
 * Notification variant that passes its constructor arguments unchanged to SmartNotification,
 * returns null from getSmallView and reports its type as SYSTEM.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;

import java.util.Map;

/**
 * Plain notification with the system's own layout: title and message only.
 */
public class SystemNotification extends SmartNotification {

    public SystemNotification(Context context, int recoveredID, Map<String, String> data) {
        super(context, recoveredID, data);
    }

    /**
     * Returning null means this subclass builds no RemoteViews of its own for the small view.
     */
    @Override
    RemoteViews getSmallView() {
        return null;
    }

    @Override
    public NotificationType getType() {
        return NotificationType.SYSTEM;
    }
}
