/*
 * Runs push handling from start to end under Robolectric. Each test builds a data map and passes
 * it to KonsoleMessagingService.onMessageReceived. It then idles the main looper and checks three
 * things: the notification in the shadow NotificationManager, the saved preferences ("counter",
 * "ids" and "BPN_<id>"), and the lines that the registered listener records. Clicks and swipes are
 * simulated by applying the RemoteViews and clicking a view, or by sending the notification's own
 * pending intents. State that outlives one test (the two singletons cleared by reflection, the
 * listener registration, the audio player and running image tasks) is reset in setUp or tearDown.
 */
package com.pelrivo.breakingpush.smartnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.KonsoleMessagingService;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.pelrivo.webapp.library.activity.FullscreenVideoPlayerActivity;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PacedAudioTrackShadow;
import stubserver.StubServer;

/**
 * Data messages as FCM hands them to KonsoleMessagingService, and the notifications' actions as
 * the system sends their pending intents to SmartNotificationActionReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private Application app;
    private NotificationManager notificationManager;
    /**
     * Each entry is "type event data payload" joined by spaces, so tests match prefixes such as
     * "TEXT CREATED null {": no data, and a payload that starts as a JSON object.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The action argument is left out of the recorded line.
     */
    private final KonsolePushListener listener = (type, action, event, data, payload) ->
            events.add(type + " " + event + " " + data + " " + payload);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Clears the in-memory notification list so that notifications from an earlier test do not
        // count in this one.
        resetManager();
        // Activities other test classes left started are still registered, and may throw
        resetSingleton(InteractionManager.class);
        // Android creates the manifest's providers at process start; Robolectric does not
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // The BreakingPush instance outlives the test, so tearDown unregisters this listener
        // again.
        BreakingPush.getInstance().registerPushListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Image tasks still running would post into the next test's notifications
        finishImageTasks();
        BreakingPush.getInstance().unregisterPushListener(listener);
        // Stops and releases audio that an audio test started, so that it cannot affect the next
        // test's player state or audio focus.
        NotificationPlayerNew.getInstance(app).clean();
        resetManager();
    }

    private static void finishImageTasks() throws Exception {
        // AsyncTask runs its tasks one after another, so once this one has run, every image task
        // before it has posted its result. The pool's active and queued counts can both read 0
        // while a worker is taking a task over.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 20 second bound turns an image task that hangs into a failed assertion instead of a
        // test that blocks.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Image tasks post their results to the main looper; idling applies them to the
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SmartNotificationManager keeps the notifications of the last test's process: a new process. */
    private static void resetManager() throws Exception {
        resetSingleton(SmartNotificationManager.class);
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        // Depends on a static field named "instance"; if the field is renamed,
        // NoSuchFieldException fails setUp.
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null value on a static field, as a freshly started process would have it.
        instance.set(null, null);
    }

    /** Hands the key/value pairs to the messaging service as FCM does; returns the id given. */
    private int push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Reads the arguments as pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        // Uses a fresh service for each push, created through Robolectric so that its onCreate has
        // run before the message arrives.
        Robolectric.buildService(KonsoleMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("test@fcm.googleapis.com").setData(data).build());
        // Reads the id as the current "counter" preference; a push that posts nothing leaves it
        // unchanged, which the last test relies on.
        return PreferencesHelper.with(app).getInt("counter", 0);
    }

    private Notification posted(int id) {
        // Posting may go through the main looper, so pending work runs before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no notification with this id is posted.
        return shadowOf(notificationManager).getNotification(id);
    }

    /** Applies the views (a missing id throws) and clicks one as the user does in the shade. */
    private void click(RemoteViews views, int viewId) {
        views.apply(app, new FrameLayout(app)).findViewById(viewId).performClick();
        // Runs the broadcast that the clicked view's pending intent sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textPushIsPostedAndSaved() {
        // The long text carries HTML markup; the big layout must still inflate, as checked below.
        int id = push("typ", "text", "title", "T", "message", "M", "text_long", "<b>L</b>", "reference", "r1");

        Notification notification = posted(id);
        assertEquals(R.layout.text_only_notification_big, notification.bigContentView.getLayoutId());
        assertEquals(R.layout.smart_notification_small, notification.contentView.getLayoutId());
        // Inflating the big view proves that the layout and its text apply without throwing.
        notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("T", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("r1", PreferencesHelper.with(app).getStringMap("BPN_" + id).get("reference"));
        // The "ids" list holds exactly this one notification.
        assertEquals(Collections.singletonList(id), PreferencesHelper.with(app).getListInt("ids"));
        assertEquals(1, events.size());
        // The entry is passed as the assertion message, so a failure shows what was actually
        // recorded.
        assertTrue(events.get(0), events.get(0).startsWith("TEXT CREATED null {"));
    }

    @Test
    public void imageTypesShowTheirImages() throws Exception {
        // The notification images are fetched over HTTP from the local stub server; assertImage
        // expects a bitmap 64 px wide from this file.
        String cover = StubServer.start().baseUrl() + "/cover.png";
        int image = push("typ", "image", "title", "I", "message", "M", "image_url", cover);
        int article = push("typ", "article", "title", "A", "message", "M", "image_url", cover);
        // A collage takes comma-separated URLs in "images"; with two URLs the third slot is
        // hidden, as checked below.
        int collage = push("typ", "collage", "title", "C", "message", "M", "images", cover + "," + cover);
        // A video push also needs "videoURL"; the image comes from "image_url" as in the other
        // types.
        int video = push("typ", "video", "title", "V", "message", "M", "image_url", cover, "videoURL", "x");
        // Waits until every image download has posted its result before the views are read.
        finishImageTasks();

        assertImage(posted(image).bigContentView, R.id.image_notification_big_image);
        assertImage(posted(article).bigContentView, R.id.article_notification_big_image);
        assertImage(posted(collage).bigContentView, R.id.collage_image_2);
        assertEquals(View.GONE, posted(collage).bigContentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.collage_image_3).getVisibility());
        assertImage(posted(video).bigContentView, R.id.video_notification_big_image);
    }

    private void assertImage(RemoteViews views, int viewId) {
        ImageView view = views.apply(app, new FrameLayout(app)).findViewById(viewId);
        // The cast fails with ClassCastException if the view holds a drawable other than a bitmap;
        // a width of 64 shows that the downloaded image reached the view.
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void updateReplacesTheNotificationsOfItsReference() throws Exception {
        // first and second share reference "r1"; other uses "r2" and must survive the update.
        int first = push("typ", "text", "title", "T1", "message", "M1", "reference", "r1");
        // After a process restart the first is found through its saved data, the second in memory
        resetManager();
        // second exists in memory only, while first can be found only through its saved "BPN_"
        // data.
        int second = push("typ", "text", "title", "T2", "message", "M2", "reference", "r1");
        int other = push("typ", "text", "title", "T3", "message", "M3", "reference", "r2");
        // "update" set to "1" replaces every notification with the same reference.
        int update = push("typ", "text", "title", "T4", "message", "M4", "reference", "r1", "update", "1");

        assertNull(posted(first));
        assertNull(posted(second));
        // Removing first also deletes its saved data.
        assertTrue(PreferencesHelper.with(app).getStringMap("BPN_" + first).isEmpty());
        assertNotNull(posted(other));
        assertEquals("T4", posted(update).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The ids keep their posting order: other, then update; first and second are gone.
        assertEquals(Arrays.asList(other, update), PreferencesHelper.with(app).getListInt("ids"));
    }

    @Test
    public void clickOpensMainActivityWithThePayload() throws Exception {
        int id = push("typ", "text", "title", "T", "message", "M");
        // Dropped so that index 0 below is the click event rather than CREATED.
        events.clear();

        // Sends the tap intent as the system does when the notification is touched.
        posted(id).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        // The data URI is the app id string as the scheme, then "://push/" and the notification
        // id.
        assertEquals(app.getString(R.string.breaking_push_app_id) + "://push/" + id, started.getDataString());
        assertEquals("T", new org.json.JSONObject(started.getStringExtra("payload")).getString("title"));
        // Resolves the intent through the package manager to prove that MainActivity is the
        // activity that receives it.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // A click cancels the notification and removes its id from the saved list.
        assertNull(posted(id));
        assertTrue(PreferencesHelper.with(app).getListInt("ids").isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("TEXT CLICKED null {"));
    }

    @Test
    public void actionsOfTheViewsAndTheSwipe() throws Exception {
        // "toggle" adds the detail toggle; "btn_img" and "btn_data" add the image button and the
        // data it sends.
        int id = push("typ", "text", "title", "T", "message", "M", "text_long", "L", "toggle", "1",
                "btn_img", "ic_push_small", "btn_data", "extra");

        // The toggle hides the details
        click(posted(id).bigContentView, R.id.notification_detail_toggle);
        // After the toggle the notification is posted again without a big content view.
        assertNull(posted(id).bigContentView);

        // The swipe, after the process was restarted: rebuilt from the saved data, then removed
        resetManager();
        // Sends the swipe intent as the system does when the user dismisses the notification.
        posted(id).deleteIntent.send();
        assertNull(posted(id));
        assertTrue(PreferencesHelper.with(app).getStringMap("BPN_" + id).isEmpty());
        assertTrue(events.get(events.size() - 1).startsWith("TEXT DELETED null {"));

        // The image button opens the app with its data
        int second = push("typ", "text", "title", "T", "message", "M", "text_long", "L",
                "btn_img", "ic_push_small", "btn_data", "extra");
        // A new push, because the first one was removed by the swipe.
        click(posted(second).bigContentView, R.id.image_button);
        Intent started = shadowOf(app).getNextStartedActivity();
        // btn_data is passed on as the "action_data" extra and appears as the data field of the
        // ACTION event.
        assertEquals("extra", started.getStringExtra("action_data"));
        assertTrue(events.get(events.size() - 1).startsWith("TEXT ACTION extra {"));
        assertNull(posted(second));
    }

    @Test
    public void videoPushOpensTheFullscreenPlayer() {
        int id = push("typ", "video", "title", "V", "message", "M", "videoURL", "http://127.0.0.1:8750/clip.mp4");

        // The video icon sits on the small content view, not the big one.
        click(posted(id).contentView, R.id.video_notification_icon);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FullscreenVideoPlayerActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        assertEquals("V", started.getStringExtra("title"));
        assertEquals("http://127.0.0.1:8750/clip.mp4", started.getStringExtra("videoURL"));
        // Opening the player also cancels the notification.
        assertNull(posted(id));
    }

    @Test
    public void audioPushPlaysAndStops() throws Exception {
        // Installed before the push, so every notify of the audio notification is recorded.
        List<Integer> shownIcons = recordAudioButtons();
        int id = push("typ", "audio", "title", "A", "message", "M",
                "audioURL", StubServer.start().baseUrl() + "/media/tone.wav");

        click(posted(id).contentView, R.id.audio_play_button);
        // The pause icon appears only once playback has started.
        await(() -> shownIcons.contains(android.R.drawable.ic_media_pause));
        // The pause button sends STOP_AUDIO (under Robolectric the tone may already have ended)
        app.sendBroadcast(new Intent(app, SmartNotificationActionReceiver.class)
                .setAction(NotificationEventInternal.STOP_AUDIO + "." + id).putExtra("id", id));
        // Both conditions must hold: the player has stopped and the button shows play again.
        await(() -> !NotificationPlayerNew.getInstance(app).isPlaying()
                && buttonIcon(id) == android.R.drawable.ic_media_play);
        // other apps get the audio focus back
        assertSame(NotificationPlayerNew.getInstance(app),
                shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    @Test
    @Config(shadows = PacedAudioTrackShadow.class)
    public void alertAudioIsPostedWhenItStartsPlaying_swipedAwayItGivesVolumeAndFocusBack() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Music at 9 and notification at 4, so the alert's volume change and its restore can be
        // told apart.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
        List<Integer> shownIcons = recordAudioButtons();
        // Only the second alert's id is checked below; the first tests an alert that arrives while
        // another is loading.
        push("typ", "audio", "title", "A", "message", "M", "alert", "1",
                "audioURL", StubServer.start().baseUrl() + "/media/tone.wav");
        // a second alert while the first still loads
        int id = push("typ", "audio", "title", "B", "message", "M", "alert", "1",
                "audioURL", StubServer.start().baseUrl() + "/media/tone.wav");
        // An alert is not posted while its audio is still loading, so nothing exists yet for this
        // id.
        assertNull(shadowOf(notificationManager).getNotification(id));

        // The first recorded notify is the one made when playback started.
        await(() -> !shownIcons.isEmpty());
        assertEquals(android.R.drawable.ic_media_pause, (int) shownIcons.get(0));
        // the alert plays at the notification volume
        assertEquals(4 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Swiping the alert away stops it.
        posted(id).deleteIntent.send();
        // The music volume goes back to the 9 set above.
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 9);
        assertSame(NotificationPlayerNew.getInstance(app), shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    /**
     * The play button of each audio notification posted from now on: a manager whose notify also
     * records it, as the shade would show it in turn.
     */
    private List<Integer> recordAudioButtons() throws Exception {
        List<Integer> icons = new ArrayList<>();
        // An anonymous subclass calls super.notify first, so buttonIcon reads the notification
        // that was just posted.
        SmartNotificationManager manager = new SmartNotificationManager() {
            @Override
            public void notify(android.content.Context context, SmartNotification notification) {
                super.notify(context, notification);
                icons.add(buttonIcon(notification.getId()));
            }
        };
        // Built directly rather than through getInstance, so it must be initialized by hand.
        manager.initialize(app);
        Field instance = SmartNotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Placed in the singleton field, so code that asks SmartNotificationManager for its
        // instance gets this recorder.
        instance.set(null, manager);
        return icons;
    }

    private int buttonIcon(int id) {
        ImageView button = posted(id).contentView.apply(app, new FrameLayout(app)).findViewById(R.id.audio_play_button);
        // The shadow records the resource the drawable was created from, which tells the play icon
        // from the pause icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls the condition for at most 15 seconds, letting the app run for 50 ms between
        // checks.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            // Fails once the deadline passes with the condition still false.
            assertTrue(System.currentTimeMillis() < end);
            AppRun.idle(50);
        }
    }

    @Test
    public void typesWithoutViewsAndPushesWithoutMessage() {
        // No or an unknown type: a system notification with the system's own views
        int plain = push("title", "T", "message", "M");
        assertNull(posted(plain).contentView);
        // "Image" with a capital letter is an unknown type; the type match is case-sensitive.
        int unknown = push("typ", "Image", "title", "T", "message", "M");
        assertNotNull(posted(unknown));
        assertNull(posted(unknown).contentView);

        // Silent: nothing posted or saved, the payload still reaches the app
        events.clear();
        // A silent push still gets an id from the counter but is neither posted nor saved.
        int silent = push("typ", "silent", "title", "S", "message", "M");
        assertNull(posted(silent));
        assertFalse(PreferencesHelper.with(app).getListInt("ids").contains(silent));
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("SILENT CREATED null {"));

        // The channel named in the push if configured, else the first configured one
        assertEquals("silent", posted(push("message", "M", "channel", "silent")).getChannelId());
        assertEquals("push_default", posted(push("message", "M", "channel", "news")).getChannelId());

        // No message: nothing at all
        events.clear();
        int before = PreferencesHelper.with(app).getInt("counter", 0);
        // Without a message the counter does not advance, so the returned id equals the previous
        // one.
        assertEquals(before, push("typ", "text", "title", "T"));
        assertTrue(events.isEmpty());
        // Four notifications: plain, unknown, and the two channel pushes; the silent one and the
        // push without a message posted nothing.
        assertEquals(4, shadowOf(notificationManager).size());
    }
}
