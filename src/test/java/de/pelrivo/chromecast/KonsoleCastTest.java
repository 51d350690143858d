/*
 * Tests Chromecast support through a launched MainActivity: the page's bridge commands
 * (AppRun.bridge), MediaRouter route selection, and the RemoteMediaClient of the current
 * CastSession. The page is observed through PageWebViewShadow.LINES, the JavaScript calls the app
 * made, which events and last filter by AppEventBridge function. The MediaRouter and CastContext
 * singletons are cleared before and after each test, and the cast feature is switched back on.
 * Local playback is checked through the Player singleton and the main looper clock.
 */
package de.pelrivo.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;

/**
 * Chromecast through MainActivity, the page's bridge commands and MediaRouter, with the stand-in
 * cast framework and its one device (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class KonsoleCastTest {
    /**
     * The media URL that is played locally and sent to the device.
     */
    private static final String TONE = "http://127.0.0.1:8750/media/tone.wav";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Cleared before launch, so this activity builds a new router and a new cast context.
        resetCastSingletons();
        // Switched on because a test may have turned the feature off.
        KonsoleCast.enableCastFeature(true);
        // -1 means no stream duration; the tests that need one set 60 000 ms themselves.
        RemoteMediaClient.setStandInStreamDuration(-1);
        controller = AppRun.launch();
        activity = controller.get();
        // the discovery pass runs 1.3 s after onResume
        AppRun.idle(1500);
    }

    @After
    public void tearDown() throws Exception {
        KonsoleCast.enableCastFeature(true);
        // Ends any cast session before the local player is stopped and the activity destroyed.
        MediaRouter.getInstance(activity).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        AppRun.idle(100);
        AppRun.bridge(activity, "player/stop", "{}");
        AppRun.idle(100);
        controller.pause().stop().destroy();
        RemoteMediaClient.setStandInStreamDuration(-1);
        resetCastSingletons();
        // Clears the recorded JavaScript lines, which are static and would carry over to the next
        // test.
        PageWebViewShadow.LINES.clear();
    }

    /**
     * MediaRouter's global router and CastContext outlive each test's Application, while
     * Robolectric resets the framework MediaRouter under them: each test builds them anew.
     */
    private static void resetCastSingletons() throws Exception {
        // Both fields are private statics, reached by name through reflection; a renamed field
        // fails setUp with NoSuchFieldException.
        Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
        Field shared = CastContext.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    private MediaRouter.RouteInfo castRoute() {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(activity).getRoutes()) {
            // Route ids carry a provider prefix, so only the ending is compared.
            if (route.getId().endsWith(":standin-chromecast")) {
                return route;
            }
        }
        throw new AssertionError("no cast route");
    }

    private RemoteMediaClient device() {
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        // Null while no session is running.
        return session != null ? session.getRemoteMediaClient() : null;
    }

    /** Selects the route as the chooser dialog does and runs what that posts, without moving the clock. */
    private void connect() {
        castRoute().select();
        // Only runs what is already due, so work delayed by the selection does not run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the tone locally from 20 s and stops the clock as soon as it plays: the shadow
     * AudioTrack plays all buffered audio out in ExoPlayer's next render step, 10 ms later.
     * Returns the local position.
     */
    private long playLocally() throws Exception {
        // Starts at 20 s with title and artist metadata, which
        // connectingHandsTheLocalStreamToTheDevice expects on the device.
        AppRun.bridge(activity, "player/play", "{\"url\":\"" + TONE + "\",\"pos\":20,\"metaTitle\":\"T1\",\"metaArtist\":\"A1\"}");
        // a slow machine may miss the moment: then seek back and wait again
        for (int attempt = 0; attempt < 5; attempt++) {
            if (attempt > 0) {
                AppRun.bridge(activity, "player/seek", "{\"toTime\":20}");
            }
            long end = System.currentTimeMillis() + 20_000;
            // Moves the clock 1 ms at a time and sleeps 10 ms of real time so that the player's
            // threads can make progress.
            while (!Player.getInstance().isPlaying() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
                Thread.sleep(10);
            }
            // A position under 21 000 ms means playback was caught within its first second after
            // the 20 s start.
            if (Player.getInstance().isPlaying() && Player.getInstance().getCurrentPosition() < 21_000) {
                return Player.getInstance().getCurrentPosition();
            }
        }
        throw new AssertionError("local player does not play from 20 s");
    }

    private static List<String> events(String function) {
        List<String> result = new ArrayList<>();
        // Iterates over a copy, so lines added meanwhile cannot disturb the loop.
        for (String line : new ArrayList<>(PageWebViewShadow.LINES)) {
            if (line.contains("AppEventBridge." + function + "(")) {
                result.add(line);
            }
        }
        return result;
    }

    private static String last(String function) {
        List<String> lines = events(function);
        // An empty string when nothing matched, so the callers' contains checks simply fail.
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    @Test
    public void discoveredDeviceReachesThePage() {
        // Devices are reported after the discovery pass that setUp waited for.
        String devices = last("castDevicesAvailable");
        assertTrue(devices, devices.contains(":standin-chromecast\",\"name\":\"Stand-in Chromecast\""));
        // no session: the page is told to reset
        assertTrue(events("castDeviceDisconnected").contains(
                "JS[local_webview] AppEventBridge.castDeviceDisconnected({\"id\":\"\",\"name\":\"\"})"));
    }

    @Test
    public void showCastDialogOpensChooserOrController() throws Exception {
        // "{}" means the command was accepted; without a session the chooser dialog opens.
        assertEquals("{}", AppRun.bridge(activity, "player/showcastdialog", "{}"));
        AppRun.idle(100);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof MediaRouteChooserDialog && chooser.isShowing());
        chooser.dismiss();

        connect();
        // With a session, the same command opens the controller dialog instead.
        assertEquals("{}", AppRun.bridge(activity, "player/showcastdialog", "{}"));
        AppRun.idle(100);
        Dialog controllerDialog = ShadowDialog.getLatestDialog();
        assertTrue(controllerDialog instanceof MediaRouteControllerDialog && controllerDialog.isShowing());
        controllerDialog.dismiss();

        KonsoleCast.enableCastFeature(false);
        // With the feature off the command answers with error 400 and opens no dialog, so the
        // latest dialog is still the controller.
        assertEquals("{\"error\":\"400\"}", AppRun.bridge(activity, "player/showcastdialog", "{}"));
        AppRun.idle(100);
        assertTrue(ShadowDialog.getLatestDialog() == controllerDialog);
    }

    @Test
    public void connectingHandsTheLocalStreamToTheDevice() throws Exception {
        long localPosition = playLocally();
        PageWebViewShadow.LINES.clear();
        connect();

        assertTrue(last("castDeviceConnected").contains("{\"id\":\"standin-chromecast\",\"name\":\"Stand-in Chromecast\"}"));
        assertTrue(KonsoleCast.getInstance().isConnected());
        // Handing the stream to the device stops local playback.
        assertFalse(Player.getInstance().isPlaying());
        MediaInfo media = device().getMediaInfo();
        assertEquals(TONE, media.getContentId());
        assertEquals("T1", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("A1", media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(activity.getString(R.string.cast_default_cover), media.getMetadata().getImages().get(0).getUrl().toString());
        // The device starts 500 ms before the local position; for example, a local position of 20
        // 010 gives 19 510.
        assertEquals(localPosition - 500, device().getApproximateStreamPosition());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
        assertTrue(events("playerChangedState").toString(), last("playerChangedState").contains("\"state\":\"PLAYING\",\"oldstate\":\"UNKNOWN\""));
        // The player's bundle marks the stream as playing on the device.
        assertTrue(Player.getInstance().getCurrentBundleData().getBoolean("isCastPlay"));
    }

    @Test
    public void playPauseResumeSeekAndStopGoToTheDevice() throws Exception {
        // A 60 s duration makes the position and seek checks below meaningful.
        RemoteMediaClient.setStandInStreamDuration(60_000);
        connect();
        AppRun.bridge(activity, "player/play", "{\"url\":\"" + TONE + "\"}");
        AppRun.idle(100);
        assertEquals(TONE, device().getMediaInfo().getContentId());
        assertTrue(KonsoleCast.getInstance().isPlaying());
        assertFalse(Player.getInstance().isPlaying());
        // no meta data: the app name and the default subtitle
        assertEquals(activity.getString(R.string.app_name), device().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(activity.getString(R.string.cast_default_subtitle), device().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_SUBTITLE));

        AppRun.bridge(activity, "player/pause", "{}");
        AppRun.idle(100);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device().getPlayerState());
        assertTrue(last("playerChangedState").contains("\"state\":\"PAUSED\",\"oldstate\":\"UNKNOWN\""));

        AppRun.bridge(activity, "player/seek", "{\"toTime\":30}");
        AppRun.idle(100);
        assertEquals(30_000, device().getApproximateStreamPosition());
        AppRun.bridge(activity, "player/seek", "{\"relative\":-10}");
        AppRun.idle(100);
        // Relative to 30 s: 30 000 - 10 000 = 20 000 ms.
        assertEquals(20_000, device().getApproximateStreamPosition());

        AppRun.bridge(activity, "player/resume", "{}");
        AppRun.idle(100);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
        assertTrue(last("playerChangedState").contains("\"state\":\"PLAYING\",\"oldstate\":\"UNKNOWN\""));

        AppRun.bridge(activity, "player/stop", "{}");
        AppRun.idle(100);
        // Stop leaves the device paused rather than idle.
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device().getPlayerState());

        // play without url resumes on the device
        AppRun.bridge(activity, "player/play", "{}");
        AppRun.idle(100);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
        assertFalse(Player.getInstance().isPlaying());
    }

    @Test
    public void progressReachesThePageOnlyWithADuration() throws Exception {
        connect();
        AppRun.bridge(activity, "player/play", "{\"url\":\"" + TONE + "\"}");
        AppRun.idle(100);
        PageWebViewShadow.LINES.clear();
        // Ten seconds of clock without a duration produce no position events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(events("playerPosition").isEmpty());

        RemoteMediaClient.setStandInStreamDuration(60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        String position = last("playerPosition");
        // The duration reaches the page in seconds: 60 000 ms becomes 60.
        assertTrue(position, position.contains("\"duration\":60"));
    }

    @Test
    public void disconnectingPreparesTheStreamLocally() throws Exception {
        playLocally();
        connect();
        AppRun.bridge(activity, "player/pause", "{}");
        AppRun.bridge(activity, "player/seek", "{\"toTime\":30}");
        AppRun.idle(100);
        long lastPosition = device().getApproximateStreamPosition();
        // The device holds the seek target, 30 000 ms.
        assertEquals(30_000, lastPosition);
        PageWebViewShadow.LINES.clear();

        // the controller dialog's stop button
        MediaRouter.getInstance(activity).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        AppRun.idle(500);
        List<String> lines = new ArrayList<>(PageWebViewShadow.LINES);
        int paused = -1;
        int disconnected = -1;
        for (int i = 0; i < lines.size(); i++) {
            // The first PAUSED-from-PLAYING line and the last disconnect line; the pause must come
            // before the disconnect.
            if (paused < 0 && lines.get(i).contains("\"state\":\"PAUSED\",\"oldstate\":\"PLAYING\"")) {
                paused = i;
            }
            if (lines.get(i).contains("castDeviceDisconnected({\"id\":\"standin-chromecast\"")) {
                disconnected = i;
            }
        }
        assertTrue(lines.toString(), paused >= 0 && disconnected > paused);
        assertFalse(KonsoleCast.getInstance().isConnected());
        assertNull(device());
        // Media infos are present while nothing plays: the stream is prepared locally but not
        // started.
        assertNotNull(Player.getInstance().getCurrentMediaInfos());
        assertFalse(Player.getInstance().isPlaying());
        // Local playback resumes 500 ms before the device position, within 100 ms: 30 000 gives
        // about 29 500.
        assertEquals(lastPosition - 500, Player.getInstance().getCurrentPosition(), 100);
    }

    @Test
    public void castDeepLinkStartsASession() throws Exception {
        // a cold start from the link: a new activity and a new router
        String routeId = castRoute().getId();
        controller.pause().stop().destroy();
        resetCastSingletons();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("pelrivocast://h/cast"))
                .putExtra("CAST_INTENT_TO_CAST_ROUTE_ID_KEY", routeId);
        // setup runs the full lifecycle to resumed, as a cold start from the link would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Waits for the discovery pass, after which the route from the link is selected.
        AppRun.idle(1500);
        assertTrue(last("castDeviceConnected").contains("\"name\":\"Stand-in Chromecast\""));
        assertTrue(KonsoleCast.getInstance().isConnected());

        // any other path of the scheme goes to the page
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pelrivocast://h/other"))).resume();
        AppRun.idle(300);
        // The link reaches the page as a JSON string, with its slashes escaped.
        assertTrue(last("deeplinkReceived").contains("pelrivocast:\\/\\/h\\/other"));
    }

    @Test
    public void seekIsCappedOnlyForAStreamWithADuration() throws Exception {
        connect();
        AppRun.bridge(activity, "player/play", "{\"url\":\"" + TONE + "\"}");
        AppRun.bridge(activity, "player/pause", "{}");
        AppRun.bridge(activity, "player/seek", "{\"toTime\":90}");
        AppRun.idle(100);
        // With no duration, 90 s is accepted as it is.
        assertEquals(90_000, device().getApproximateStreamPosition());

        RemoteMediaClient.setStandInStreamDuration(60_000);
        AppRun.bridge(activity, "player/seek", "{\"toTime\":30}");
        AppRun.bridge(activity, "player/seek", "{\"relative\":45}");
        AppRun.idle(100);
        // Once a duration is set, 30 s + 45 s = 75 s is capped at the 60 s duration.
        assertEquals(60_000, device().getApproximateStreamPosition());
    }

    @Test
    public void withTheFeatureOffCommandsStayLocal() throws Exception {
        connect();
        AppRun.bridge(activity, "player/play", "{\"url\":\"" + TONE + "\"}");
        AppRun.idle(100);
        KonsoleCast.enableCastFeature(false);
        // With the feature off the app reports no connection, even though a session still exists.
        assertFalse(KonsoleCast.getInstance().isConnected());
        AppRun.bridge(activity, "player/pause", "{}");
        AppRun.idle(100);
        // The pause stayed local, so the device keeps playing.
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
    }

    @Test
    public void disconnectLeavesAStreamThatWasNotCastAlone() throws Exception {
        playLocally();
        AppRun.bridge(activity, "player/pause", "{}");
        AppRun.idle(300);
        // Paused locally before connecting, so there is nothing playing to hand over.
        long localPosition = Player.getInstance().getCurrentPosition();
        // nothing plays locally, so nothing is handed over
        connect();
        assertNull(device().getMediaInfo());
        assertFalse(Player.getInstance().getCurrentBundleData().getBoolean("isCastPlay"));

        PageWebViewShadow.LINES.clear();
        MediaRouter.getInstance(activity).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        AppRun.idle(300);
        assertTrue(last("castDeviceDisconnected").contains("standin-chromecast"));
        // No BUFFERING state reaches the page: the local stream is not prepared again.
        assertFalse(PageWebViewShadow.LINES.toString().contains("BUFFERING"));
        // The local position is left exactly where it was.
        assertEquals(localPosition, Player.getInstance().getCurrentPosition());
    }

    @Test
    public void returningToTheAppWhileCastingReportsTheSession() throws Exception {
        RemoteMediaClient.setStandInStreamDuration(60_000);
        connect();
        AppRun.bridge(activity, "player/play", "{\"url\":\"" + TONE + "\"}");
        AppRun.idle(100);
        controller.pause().stop();
        PageWebViewShadow.LINES.clear();
        // Leaving and returning to the app with the session and the cast stream still running.
        controller.restart().resume();
        // the route discovery pass runs 1.3 s after the resume, however slow the machine
        AppRun.idle(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        AppRun.idle(200);
        assertTrue(last("castDeviceConnected").contains("standin-chromecast"));
        // The session is reported as connected without a disconnect in between.
        assertTrue(events("castDeviceDisconnected").isEmpty());
        assertTrue(last("playerChangedState").contains("\"state\":\"PLAYING\",\"oldstate\":\"UNKNOWN\""));
        // progress updates are attached again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(last("playerPosition").contains("\"duration\":60"));
    }
}
