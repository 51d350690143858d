package com.pelrivo.breakingpush.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

/**
 * Sends the subscribed channels to the console: the same form POST as the push state, to
 * {@code <push_console_url>/channels}.
 */
public class KonsoleChannelUpdateWorker extends KonsolePushStateWorker {

    public KonsoleChannelUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    String getConsolePath() {
        return "/channels";
    }
}
