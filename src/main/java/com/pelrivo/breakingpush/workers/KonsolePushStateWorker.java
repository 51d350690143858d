package com.pelrivo.breakingpush.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the state of a push (received, opened, deleted) to the console: a form POST of the
 * request params with app id, app secret and device key to {@code <push_console_url>/pushstate}.
 * Failed posts are retried until PUSH_STATE_MAX_RETRY_COUNT runs.
 */
public class KonsolePushStateWorker extends Worker {

    private static final String TAG = "KonsolePushStateWorker";

    public KonsolePushStateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    String getConsolePath() {
        return "/pushstate";
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();

        Map<String, String> params = new LinkedHashMap<>();
        params.put(WorkerConstants.DATA_KEY_APP_ID, input.getString(WorkerConstants.DATA_KEY_APP_ID));
        params.put(WorkerConstants.CONFIGURATION_KEY_APP_SECRET, ConfigurationManager.getAppSecret());
        params.put(WorkerConstants.CONFIGURATION_KEY_DEVICE_KEY,
                ConfigurationManager.getInstance().getConfiguration(WorkerConstants.CONFIGURATION_KEY_DEVICE_KEY));
        // The request params come last, so they win over the values above.
        String[] keys = input.getStringArray(WorkerConstants.DATA_KEY_REQUEST_PARAM_KEYS);
        if (keys != null) {
            for (String key : keys) {
                params.put(key, input.getString(key));
            }
        }

        String url = getApplicationContext().getString(R.string.push_console_url) + getConsolePath();
        int code = ConsoleManager.post(url, params);
        PushLog.d(TAG, "doWork - " + url + " : " + code + " attempt: " + getRunAttemptCount());
        if (code >= 200 && code < 300) {
            return Result.success();
        }
        if (getRunAttemptCount() < WorkerConstants.PUSH_STATE_MAX_RETRY_COUNT) {
            return Result.retry();
        }
        PushLog.e(TAG, "doWork - giving up " + url + " after " + getRunAttemptCount() + " attempts");
        return Result.failure();
    }
}
