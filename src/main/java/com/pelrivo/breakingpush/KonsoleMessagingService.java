/*
 * Firebase messaging service that passes each incoming message's data map to
 * BreakingPush.simulateNotification, with this service as context, and each new FCM token to
 * BreakingPush.onTokenRefresh.
 */
package com.pelrivo.breakingpush;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.breakingpush.utils.PushLog;

/**
 * Receives the FCM data messages and tokens.
 */
public class KonsoleMessagingService extends FirebaseMessagingService {
    private static final String TAG = KonsoleMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        PushLog.d(TAG, "onMessageReceived - from: " + remoteMessage.getFrom());
        // Only the data map is passed on; nothing else in the message is used beyond the log line
        // above.
        BreakingPush.getInstance().simulateNotification(this, remoteMessage.getData());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        BreakingPush.getInstance().onTokenRefresh(token);
    }
}
