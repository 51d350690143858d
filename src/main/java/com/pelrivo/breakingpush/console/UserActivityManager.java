/*
 * Posts a close event to the console: onApplicationClose sends "ua"="close" and the current time
 * in milliseconds as "ts" through ConsoleManager, which adds app id, secret and device key.
 */
package com.pelrivo.breakingpush.console;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the user activity of the app to the console.
 */
public class UserActivityManager {

    private static UserActivityManager instance;

    public static UserActivityManager getInstance() {
        if (instance == null) {
            instance = new UserActivityManager();
        }
        return instance;
    }

    public void onApplicationClose() {
        Map<String, String> activity = new HashMap<>();
        activity.put("ua", "close");
        activity.put("ts", String.valueOf(System.currentTimeMillis()));
        ConsoleManager.getInstance().sendUpdatesToConsole(activity);
    }
}
