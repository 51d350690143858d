package de.pelrivo.webapp.library.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.webkit.WebView;

import com.pelrivo.media.library.service.ExoPlayerService;
import com.yalantis.ucrop.UCrop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import stubserver.StubServer;

/**
 * What the launcher and the tests do to run the app as Android would: the servers, the network,
 * the camera, the app's services, the main activity from the launcher intent, the page's requests,
 * other apps' answers.
 */
public final class AppRun {

    private static Process couchDb;
    private static final ExecutorService webViewThread = Executors.newSingleThreadExecutor();
    /** The app's running services by class name, one instance each, as Android keeps them. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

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
     * Robolectric hands a null binder to bindService unless the service's real one is registered;
     * the app's starts reach the same instance (runStartedServices).
     */
    public static ExoPlayerService registerPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ExoPlayerService> controller = Robolectric.buildService(ExoPlayerService.class).create();
        services.put(ExoPlayerService.class.getName(), controller);
        ExoPlayerService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class),
                service.onBind(new Intent(app, ExoPlayerService.class)));
        return service;
    }

    /**
     * Runs what the app started with startService as Android does: each start goes to the running
     * instance of the app's service, created first where there is none or the last one stopped
     * itself. Returns the starts run.
     */
    public static List<Intent> runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> run = new ArrayList<>();
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo resolved = app.getPackageManager().resolveService(start, 0);
            if (resolved == null || !resolved.serviceInfo.packageName.equals(app.getPackageName())) {
                continue;
            }
            String name = resolved.serviceInfo.name;
            ServiceController<? extends Service> running = services.get(name);
            if (running == null || running.get().getApplication() != app || shadowOf(running.get()).isStoppedBySelf()) {
                if (running != null && running.get().getApplication() == app) {
                    running.destroy();
                }
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                services.put(name, running);
            }
            // as sent: the service may change the intent it is handed
            run.add(new Intent(start));
            running.withIntent(start).startCommand(0, ++startId);
        }
        return run;
    }

    /**
     * Robolectric's camera service with one back camera, enough for CameraX to bind; CameraStandIn
     * answers its requests and gives the still frames. Stream sizes are HAL formats: BLOB (JPEG),
     * YUV_420_888 and IMPLEMENTATION_DEFINED (preview), within the default display.
     */
    public static void addBackCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{0x21, 0x23, 0x22}) {
            streams.addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /**
     * Another app's answer to the app's request for a result, with the file: a camera app writes it
     * to the output the app asked for, the crop screen to its output's path (as uCrop does), the
     * gallery (ACTION_PICK) hands its media store entry, a picker the file itself.
     */
    public static void answer(Activity caller, Intent request, File file) throws Exception {
        Intent result = new Intent();
        // read first: the crop screen may write over its input
        byte[] data = Files.readAllBytes(file.toPath());
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = caller.getContentResolver().openOutputStream(output)) {
                out.write(data);
            }
        } else if (UCrop.getOutput(request) != null) {
            Files.write(Paths.get(UCrop.getOutput(request).getPath()), data);
            result.putExtra(UCrop.EXTRA_OUTPUT_URI, UCrop.getOutput(request));
        } else if (Intent.ACTION_PICK.equals(request.getAction())) {
            result.setData(MediaStoreProvider.add(file));
        } else {
            result.setData(Uri.fromFile(file));
        }
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, result);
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
