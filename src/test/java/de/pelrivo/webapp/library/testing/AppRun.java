package de.pelrivo.webapp.library.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.pelrivo.media.library.service.ExoPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import stubserver.StubServer;

/**
 * What the launcher and the tests do to run the app as Android would: the servers, the network,
 * the player service's binder, the main activity from the launcher intent, the page's requests.
 */
public final class AppRun {

    private static Process couchDb;
    private static final ExecutorService webViewThread = Executors.newSingleThreadExecutor();

    private AppRun() {
    }

    /**
     * The stub server, in this JVM, and the seeded CouchDB (stubs/couchdb/start), once per JVM.
     */
    public static synchronized void startServers() throws Exception {
        StubServer.start();
        if (couchDb == null) {
            couchDb = new ProcessBuilder("bash", "stubs/couchdb/start").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (couchDb.waitFor() != 0) {
                throw new IllegalStateException("stubs/couchdb/start failed");
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("bash", "-c", "kill $(cat target/couchdb/pid)").start().waitFor();
                } catch (Exception ignored) {
                }
            }));
        }
    }

    /**
     * "wifi", "cellular" or "none".
     */
    public static void setNetwork(String type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (type.equals("wifi") || type.equals("cellular")) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                    0, true, NetworkInfo.State.CONNECTED);
        }
        shadowOf(connectivityManager).setActiveNetworkInfo(info);
    }

    /**
     * Robolectric hands a null binder to bindService unless the service's real one is registered.
     */
    public static ExoPlayerService registerPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        ExoPlayerService service = Robolectric.buildService(ExoPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class),
                service.onBind(new Intent(app, ExoPlayerService.class)));
        return service;
    }

    /**
     * Starts the servers, grants the permissions, sets Wi-Fi, registers the player service, launches
     * MainActivity from the launcher intent and waits until the first sync has loaded the main URL.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        startServers();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        setNetwork("wifi");
        registerPlayerService();
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        String mainUrl = app.getString(R.string.main_url);
        long end = System.currentTimeMillis() + 120_000;
        while (!mainUrl.equals(webView(controller.get()).getUrl()) && System.currentTimeMillis() < end) {
            idle(100);
        }
        idle(500);
        return controller;
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.local_webview);
    }

    /**
     * An AppBridge request as the page sends it: asks the web view's client on another thread, as a
     * WebView does, and returns the reply's text ("not served" for none).
     */
    public static String bridge(MainActivity activity, String command, String json) throws Exception {
        String url = "file:///AppBridge/" + command + "?" + (json != null ? Uri.encode(json) : "");
        WebView view = webView(activity);
        Future<String> reply = webViewThread.submit(() ->
                PageWebViewShadow.describe(PageWebViewShadow.intercept(view, url), true));
        while (!reply.isDone()) {
            idle(10);
        }
        String text = reply.get();
        int body = text.indexOf('\n');
        return body < 0 ? text : text.substring(body + 1);
    }

    /**
     * Runs the main looper along with real time, so the app's own threads keep up.
     */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
