package de.pelrivo.webapp.library.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouter;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.breakingpush.KonsoleMessagingService;
import com.squareup.picasso.PicassoProvider;
import com.yalantis.ucrop.UCropActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import camerastub.CameraStandIn;
import microphonestub.MicrophoneStandIn;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.DeviceDownloadManagerShadow;
import de.pelrivo.webapp.library.testing.PacedAudioTrackShadow;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;

/**
 * Launcher (README, .ci/launch): the app under Robolectric with Android's part, the user's fingers
 * and other apps' answers, and nothing of the app's own work. Starts the stub server and the
 * seeded CouchDB (stubs/couchdb/start), launches MainActivity from the launcher intent, waits for
 * the first sync, then runs commands from stdin or from the file in -Dlauncher.script, one a line,
 * and prints what the app does. After each command it does what the system does: it starts the
 * activities the app started (another app's activity comes to the front as "other app"), ends
 * those that finished, handing their result back, and runs the services the app started. Runs
 * only with -Dlauncher=true.
 * <p>
 * Commands: bridge group/sub [json] | page path | link url | intent uri | push json |
 * notification id click|delete | push-click payload | open-player | tap view-id | answer file|cancel |
 * back | dialog 0|1|2 | cast device-name|off | net wifi|cellular|none | powersave on|off |
 * volume 0..1 | download-done id ok|fail | alarm | work | idle ms | pause | resume | background |
 * foreground | launch | quit
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, DeviceDownloadManagerShadow.class, PacedAudioTrackShadow.class,
        MicrophoneStandIn.class, CameraStandIn.Session.class, CameraStandIn.Frame.class, CameraStandIn.Screen.class})
public class LauncherTest {

    private static final int[] DIALOG_BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
    /** The main screen's parts, by the view that shows each. */
    private static final int[] PARTS = {R.id.syncScreen, R.id.no_internet_icon, R.id.animation_splash, R.id.local_webview,
            R.id.camera_ui_container, R.id.onboarding, R.id.app_browser, R.id.konsole_dialog};
    private static final String[] PART_NAMES = {"sync", "offline", "splash", "webapp", "camera", "onboarding", "browser", "tracking-dialog"};
    /**
     * uCrop's screen is a support library AppCompatActivity, whose resources are not linked here
     * (BUILD-NOTES): it waits for "answer" as another app's screen does.
     */
    private static final String CANNOT_RUN = UCropActivity.class.getName();

    private Application app;
    /** The task's activities, the one in front last; another app's activity has no controller. */
    private final List<Screen> screens = new ArrayList<>();
    /** An activity of the app's that was created, for the shadows that track every start. */
    private Activity anyActivity;
    private AlertDialog lastDialog;
    private String lastScreen;
    private String lastNotifications = "";
    // DownloadManager ids start at 0 under Robolectric
    private long lastDownloadId = -1;

    /** An activity in the task: its state, and where its result goes. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        boolean resumed = true;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }

        Activity activity() {
            return controller != null ? controller.get() : null;
        }
    }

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
        AppRun.addBackCamera();
        ActivityController<MainActivity> main = AppRun.launch();
        anyActivity = main.get();
        screens.add(new Screen(main, main.getIntent(), null));
        settle();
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
                settle();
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
                System.out.println("REPLY " + AppRun.bridge(main(), call[0], call.length > 1 ? call[1] : null));
                break;
            }
            case "page":
                System.out.println(PageWebViewShadow.describe(PageWebViewShadow.intercept(AppRun.webView(main()),
                        "file://" + (arg.startsWith("/") ? "" : "/") + arg), true));
                break;
            case "link":
                PageWebViewShadow.follow(AppRun.webView(main()), arg);
                break;
            case "intent":
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)), -1);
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
                start(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(app.getString(R.string.breaking_push_app_id) + "://push")).putExtra("payload", arg), -1);
                break;
            case "open-player":
                start(new Intent(app, MainActivity.class).setAction("webview.open.player"), -1);
                break;
            case "tap":
                tap(arg);
                break;
            case "answer":
                answer(arg);
                break;
            case "back":
                if (front().controller == null) {
                    // leaves the other app without an answer
                    answer("cancel");
                } else {
                    front().activity().onBackPressed();
                }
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
            case "cast":
                cast(arg);
                break;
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
            case "alarm":
                alarm();
                break;
            case "work":
                work();
                break;
            case "idle":
                AppRun.idle(Long.parseLong(arg));
                return;
            case "pause":
                pause(front());
                break;
            case "resume":
                resume(front());
                break;
            case "background":
                pause(front());
                stop(front());
                break;
            case "foreground":
                restart(front());
                resume(front());
                break;
            case "launch":
                if (!screens.isEmpty()) {
                    System.out.println("the app is open");
                    return;
                }
                // a tap on the app's icon: the launcher intent in the same process
                start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
                AppRun.idle(1000);
                return;
            default:
                System.out.println("unknown command");
                return;
        }
        AppRun.idle(300);
    }

    private Screen front() {
        if (screens.isEmpty()) {
            throw new IllegalStateException("the app is closed (launch opens it)");
        }
        return screens.get(screens.size() - 1);
    }

    /**
     * The main activity, for the page's requests: in front or below another screen.
     */
    private MainActivity main() {
        for (Screen screen : screens) {
            if (screen.activity() instanceof MainActivity) {
                return (MainActivity) screen.activity();
            }
        }
        throw new IllegalStateException("the app is closed (launch opens it)");
    }

    private static void pause(Screen screen) {
        if (screen.resumed && screen.controller != null) {
            screen.controller.pause();
        }
        screen.resumed = false;
    }

    private static void stop(Screen screen) {
        if (!screen.stopped && screen.controller != null) {
            screen.controller.stop();
        }
        screen.stopped = true;
    }

    private static void restart(Screen screen) {
        if (screen.stopped && screen.controller != null) {
            screen.controller.restart();
        }
        screen.stopped = false;
    }

    private static void resume(Screen screen) {
        if (!screen.resumed && screen.controller != null) {
            screen.controller.resume();
        }
        screen.resumed = true;
    }

    /**
     * Android's part after each command: it starts the activities the app started, ends those
     * that finished and runs the services the app started, until nothing more happens.
     */
    private void settle() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
                start(started.intent, started.requestCode);
                changed = true;
            }
            shadowOf(app).clearNextStartedActivities();
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity activity = screens.get(i).activity();
                if (activity != null && activity.isFinishing()) {
                    finish(i, (caller, request) -> shadowOf(caller).receiveResult(request,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent()));
                    changed = true;
                }
            }
            for (Intent service : AppRun.runStartedServices()) {
                System.out.println("SERVICE " + describe(service));
                changed = true;
            }
            if (changed) {
                AppRun.idle(300);
            }
        }
    }

    /**
     * Starts the activity the intent resolves to, as the system does: an intent for the singleTop
     * activity in front goes to it as a new intent, any other comes to the front, the app's own
     * activities created from it; one of another app waits there for "answer" or "back" when the
     * app asked for its result.
     */
    private void start(Intent intent, int requestCode) throws Exception {
        System.out.println("STARTED " + describe(intent));
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo info = resolved != null && resolved.activityInfo.packageName.equals(app.getPackageName())
                && !resolved.activityInfo.name.equals(CANNOT_RUN) ? resolved.activityInfo : null;
        Screen front = screens.isEmpty() ? null : front();
        Activity caller = requestCode >= 0 && front != null ? front.activity() : null;
        if (info != null && front != null && front.controller != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                && front.activity().getClass().getName().equals(info.name)) {
            boolean resumed = front.resumed;
            pause(front);
            front.controller.newIntent(intent);
            if (resumed) {
                resume(front);
            }
            return;
        }
        if (front != null) {
            pause(front);
        }
        Screen screen;
        if (info != null) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            anyActivity = controller.get();
            screen = new Screen(controller, intent, caller);
        } else if (requestCode >= 0) {
            System.out.println("  waits for: answer file | answer cancel");
            screen = new Screen(null, intent, caller);
        } else {
            // another app, left with "back"
            screen = new Screen(null, intent, null);
        }
        screens.add(screen);
        if (front != null) {
            stop(front);
        }
    }

    /** What a finished screen hands back to the activity that asked for its result. */
    private interface Result {
        void deliver(Activity caller, Intent request) throws Exception;
    }

    /**
     * Ends the screen as the system does when its activity finishes: the one below comes to the
     * front, with the result if it asked for one.
     */
    private void finish(int index, Result result) throws Exception {
        Screen done = screens.remove(index);
        pause(done);
        Screen below = index == screens.size() && !screens.isEmpty() ? front() : null;
        if (below != null) {
            restart(below);
        }
        if (done.caller != null) {
            result.deliver(done.caller, done.intent);
        }
        if (below != null) {
            resume(below);
            // the system stops the finished activity once the one in front is idle
            shadowOf(Looper.getMainLooper()).idle();
        }
        stop(done);
        if (done.controller != null) {
            done.controller.destroy();
        }
        if (screens.isEmpty()) {
            System.out.println("CLOSED the app has no screen left (launch opens it again)");
        }
    }

    /**
     * The other app in front answers the app's request: with the file as that app gives it
     * (AppRun.answer), or cancelled.
     */
    private void answer(String arg) throws Exception {
        Screen other = front();
        if (other.controller != null) {
            System.out.println("no other app is in front");
            return;
        }
        finish(screens.size() - 1, arg.equals("cancel")
                ? (caller, request) -> shadowOf(caller).receiveResult(request, Activity.RESULT_CANCELED, null)
                : (caller, request) -> AppRun.answer(caller, request, new File(arg)));
    }

    /**
     * A finger's tap on the middle of the view on the screen in front: whatever is on top there
     * takes it.
     */
    private void tap(String name) {
        Activity activity = front().activity();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View view = activity == null || id == 0 ? null : activity.findViewById(id);
        if (view == null || !view.isShown()) {
            System.out.println("no " + name + " on the screen");
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The device picked in the open cast chooser, or "off": the stop button of the open controller
     * dialog, as the user does.
     */
    private void cast(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("no cast dialog (bridge player/showcastdialog opens it)");
        } else if (name.equals("off")) {
            if (dialog instanceof MediaRouteControllerDialog) {
                dialog.findViewById(android.R.id.button1).performClick();
            } else {
                System.out.println("the open dialog is not the cast controller");
            }
        } else {
            ListView list = dialog.findViewById(androidx.mediarouter.R.id.mr_chooser_list);
            ListAdapter devices = list != null ? list.getAdapter() : null;
            for (int i = 0; devices != null && i < devices.getCount(); i++) {
                if (((MediaRouter.RouteInfo) devices.getItem(i)).getName().equals(name)) {
                    list.performItemClick(devices.getView(i, null, list), i, devices.getItemId(i));
                    return;
                }
            }
            System.out.println("no " + name + " in an open cast chooser");
        }
    }

    /**
     * The next alarm the app set goes off now.
     */
    private void alarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) {
            System.out.println("no alarm set");
            return;
        }
        System.out.println("ALARM " + describe(shadowOf(next.operation).getSavedIntent()));
        alarms.fireAlarm(next);
    }

    /**
     * The system's job scheduler: each job the app's WorkManager scheduled runs now, as when its
     * delay and constraints are met; then the state of its work.
     */
    private void work() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        if (jobs.isEmpty()) {
            System.out.println("no work waits");
            return;
        }
        SystemJobService service = Robolectric.buildService(SystemJobService.class).create().bind().get();
        List<UUID> ids = new ArrayList<>();
        for (JobInfo job : jobs) {
            scheduler.cancel(job.getId());
            ids.add(UUID.fromString(job.getExtras().getString("EXTRA_WORK_SPEC_ID")));
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
        }
        AppRun.idle(1500);
        for (UUID id : ids) {
            WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(id).get();
            System.out.println("WORK " + info.getTags() + " " + info.getState());
        }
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
     * Prints what changed: the screen in front, a new dialog, posted notifications, new downloads.
     */
    private void report() {
        String screen = screen();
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

    /**
     * The screen in front: another app's, an activity of the app's, or the main activity's parts
     * shown, in the order they are drawn (the last on top).
     */
    private String screen() {
        if (screens.isEmpty()) {
            return " none";
        }
        Activity activity = front().activity();
        if (activity == null) {
            Intent intent = front().intent;
            return " other app: " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        if (!(activity instanceof MainActivity)) {
            return " " + activity.getClass().getSimpleName();
        }
        ViewGroup root = activity.findViewById(R.id.root_layout);
        TreeMap<Integer, String> shown = new TreeMap<>();
        for (int i = 0; i < PARTS.length; i++) {
            View view = activity.findViewById(PARTS[i]);
            if (view != null && view.isShown()) {
                while (view.getParent() != root) {
                    view = (View) view.getParent();
                }
                shown.put(root.indexOfChild(view) * PARTS.length + i, PART_NAMES[i]);
            }
        }
        return " " + String.join(" ", shown.values());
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
