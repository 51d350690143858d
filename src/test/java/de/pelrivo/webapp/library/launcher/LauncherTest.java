package de.pelrivo.webapp.library.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.breakingpush.KonsoleMessagingService;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.DeviceDownloadManagerShadow;
import de.pelrivo.webapp.library.testing.PacedAudioTrackShadow;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;

/**
 * Launcher (README, .ci/launch): starts the app under Robolectric with the stub server and the
 * seeded CouchDB (stubs/couchdb/start), waits for the first sync, then runs commands from stdin or
 * from the file in -Dlauncher.script, one a line, and prints what the app does. Runs only with
 * -Dlauncher=true.
 * <p>
 * Commands: bridge group/sub [json] | page path | intent uri | push json | notification id click|delete |
 * push-click payload | open-player |
 * back | dialog 0|1|2 | net wifi|cellular|none | powersave on|off | volume 0..1 |
 * download-done id ok|fail | idle ms | pause | resume | quit
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, DeviceDownloadManagerShadow.class, PacedAudioTrackShadow.class})
public class LauncherTest {

    private static final int[] DIALOG_BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};

    private Application app;
    private ActivityController<MainActivity> controller;
    private AlertDialog lastDialog;
    private String lastScreen;
    private String lastNotifications = "";
    // DownloadManager ids start at 0 under Robolectric
    private long lastDownloadId = -1;

    @BeforeClass
    public static void onlyWhenAsked() {
        Assume.assumeTrue("the launcher runs with -Dlauncher=true", Boolean.getBoolean("launcher"));
    }

    @Test
    public void launch() throws Exception {
        PageWebViewShadow.print = true;
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at process start; Robolectric does not
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        controller = AppRun.launch();
        report();

        String script = System.getProperty("launcher.script");
        BufferedReader in = script != null ? Files.newBufferedReader(Paths.get(script))
                : new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("ERROR " + e);
            }
            report();
        }
    }

    private void run(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "bridge": {
                String[] call = arg.split("\\s+", 2);
                System.out.println("REPLY " + AppRun.bridge(controller.get(), call[0], call.length > 1 ? call[1] : null));
                break;
            }
            case "page":
                System.out.println(PageWebViewShadow.describe(PageWebViewShadow.intercept(AppRun.webView(controller.get()),
                        "file://" + (arg.startsWith("/") ? "" : "/") + arg), true));
                break;
            case "intent":
                newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                break;
            case "push": {
                // A data message handed to the messaging service as FCM does
                Map<String, String> data = new HashMap<>();
                JSONObject json = new JSONObject(arg);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                Robolectric.buildService(KonsoleMessagingService.class).create().get()
                        .onMessageReceived(new RemoteMessage.Builder("launcher@fcm.googleapis.com").setData(data).build());
                break;
            }
            case "notification": {
                // The tap on a posted notification or its swipe away
                String[] call = arg.split("\\s+");
                Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(Integer.parseInt(call[0]));
                (call.length > 1 && call[1].equals("delete") ? notification.deleteIntent : notification.contentIntent).send();
                break;
            }
            case "push-click":
                newIntent(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(app.getString(R.string.breaking_push_app_id) + "://push")).putExtra("payload", arg));
                break;
            case "open-player":
                newIntent(new Intent("webview.open.player"));
                break;
            case "back":
                controller.get().onBackPressed();
                break;
            case "dialog": {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog == null || !dialog.isShowing()) {
                    System.out.println("no dialog");
                } else {
                    dialog.getButton(DIALOG_BUTTONS[Integer.parseInt(arg)]).performClick();
                }
                break;
            }
            case "net":
                AppRun.setNetwork(arg);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "powersave":
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(arg.equals("on"));
                app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
                break;
            case "volume": {
                AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.round(Double.parseDouble(arg) * max), 0);
                app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
                break;
            }
            case "download-done":
                downloadDone(arg);
                break;
            case "idle":
                AppRun.idle(Long.parseLong(arg));
                return;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            default:
                System.out.println("unknown command");
                return;
        }
        AppRun.idle(300);
    }

    /**
     * Delivers the intent as the system does to a singleTop activity on top: paused, new intent,
     * resumed.
     */
    private void newIntent(Intent intent) {
        controller.pause().newIntent(intent).resume();
    }

    /**
     * Finishes a DownloadManager download: "ok" fetches the file to its destination first.
     */
    private void downloadDone(String arg) throws Exception {
        String[] parts = arg.split("\\s+");
        long id = Long.parseLong(parts[0]);
        if (DeviceDownloadManagerShadow.downloads().getRequest(id) == null) {
            System.out.println("no download " + id);
            return;
        }
        DeviceDownloadManagerShadow.finish(id, parts.length < 2 || parts[1].equals("ok"));
    }

    /**
     * Prints what changed: overlays shown, a new dialog, started activities, new downloads.
     */
    private void report() {
        String screen = shown(R.id.syncScreen, "sync") + shown(R.id.no_internet_icon, "offline")
                + shown(R.id.animation_splash, "splash") + shown(R.id.local_webview, "webapp")
                + shown(R.id.onboarding, "onboarding") + shown(R.id.app_browser, "browser")
                + shown(R.id.konsole_dialog, "tracking-dialog");
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            System.out.println("SCREEN" + screen);
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            StringBuilder text = new StringBuilder("DIALOG \"" + shadowOf(dialog).getTitle() + "\" \""
                    + shadowOf(dialog).getMessage() + "\"");
            for (int which : DIALOG_BUTTONS) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    text.append(" [").append(button.getText()).append("]");
                }
            }
            System.out.println(text);
        }

        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("STARTED " + describe(started));
        }

        String notifications = "";
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            notifications += " " + posted.getId() + ":" + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
        }
        if (!notifications.equals(lastNotifications)) {
            lastNotifications = notifications;
            System.out.println("NOTIFICATIONS" + notifications);
        }

        DownloadManager.Request request;
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        while ((request = downloads.getRequest(lastDownloadId + 1)) != null) {
            lastDownloadId++;
            System.out.println("DOWNLOAD " + lastDownloadId + " " + shadowOf(request).getUri()
                    + " -> " + shadowOf(request).getDestination());
        }
    }

    private String shown(int id, String name) {
        View view = controller.get().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? " " + name : "";
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            return "chooser for " + describe(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            text.append(" ").append(intent.getComponent().getShortClassName());
        }
        if (intent.getData() != null) {
            text.append(" ").append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" ").append(intent.getType());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                text.append(" ").append(key).append("=").append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }
}
