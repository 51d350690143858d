package com.pelrivo.breakingpush.smartnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.breakingpush.utils.PushLog;

/**
 * Receives the broadcasts of the notification views. The action is "<EVENT>.<id>", the id also
 * comes as extra, and the event is handed to SmartNotificationManager.
 */
public class SmartNotificationActionReceiver extends BroadcastReceiver {
    private static final String TAG = SmartNotificationActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PushLog.d(TAG, "onReceive - action: " + action);
        NotificationEventInternal event;
        try {
            event = NotificationEventInternal.valueOf(action.substring(0, action.lastIndexOf('.')));
        } catch (RuntimeException e) {
            PushLog.e(TAG, "onReceive - unknown action: " + action);
            return;
        }
        int notificationID = intent.getIntExtra(SmartNotificationManager.EXTRA_KEY_ID, -1);
        String actionData = intent.getStringExtra(SmartNotificationManager.EXTRA_ACTION_DATA);
        SmartNotificationManager.getInstance(context).performAction(context, notificationID, event, actionData);
    }
}
