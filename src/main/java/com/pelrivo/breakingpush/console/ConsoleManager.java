/*
 * Posts device updates to the push console. sendUpdatesToConsole copies the caller's values, adds
 * app id, app secret and stored device key, builds the URL from the push_console_url resource on
 * the calling thread, and queues post on a single daemon thread, so posts run one at a time in
 * call order. post form-encodes the non-null values, sends them and returns the HTTP status or -1;
 * nothing is retried.
 */
package com.pelrivo.breakingpush.console;

import android.content.Context;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.PushLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends device updates to the push console: a form POST to {@code <push_console_url>/device},
 * on a background thread. Failures are logged only.
 */
public class ConsoleManager {

    private static final String TAG = "ConsoleManager";
    private static final String PATH_DEVICE = "/device";

    private static ConsoleManager instance;

    // A daemon thread, so a pending post never keeps the process from ending.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public static ConsoleManager getInstance() {
        if (instance == null) {
            instance = new ConsoleManager();
        }
        return instance;
    }

    /**
     * Posts the given values together with app id, app secret and device key.
     */
    public void sendUpdatesToConsole(Map<String, String> updates) {
        Context context = BreakingPush.getInstance().getContext();
        // Copied, so the caller's map is left unchanged; the three keys put below replace any
        // same-named entries, so a "dk" in updates is overwritten by the stored value.
        final Map<String, String> params = new HashMap<>(updates);
        params.put("app_id", ConfigurationManager.getAppID());
        params.put("as", ConfigurationManager.getAppSecret());
        // Null when no device key is stored; post then leaves the key out.
        params.put("dk", ConfigurationManager.getInstance().getConfiguration("dk"));
        final String url = context.getString(R.string.push_console_url) + PATH_DEVICE;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                post(url, params);
            }
        });
    }

    /**
     * Form POST of the non-null values. Also used by KonsolePushStateWorker.
     *
     * @return the HTTP status, -1 when the request failed
     */
    public static int post(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are skipped entirely, with neither key nor "=" written.
                if (entry.getValue() == null) {
                    continue;
                }
                // "&" goes before every pair but the first: {a=1, b=x y} gives a=1&b=x+y, since
                // URLEncoder writes a space as "+"; pair order follows the map's iteration order.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // The length is taken from the UTF-8 bytes, not the string, because fixed-length mode
            // needs the exact byte count.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            // A non-2xx status is logged as an error but still returned to the caller.
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                PushLog.d(TAG, "post - " + url + " : " + code);
            } else {
                PushLog.e(TAG, "post - " + url + " failed: " + code);
            }
            return code;
        } catch (IOException e) {
            PushLog.e(TAG, "post - " + url + " failed: " + e.getMessage());
            // Covers a malformed URL and encoding failures too, since both are IOExceptions.
            return -1;
        } finally {
            if (connection != null) {
                // Runs on every path, success or failure.
                connection.disconnect();
            }
        }
    }
}
