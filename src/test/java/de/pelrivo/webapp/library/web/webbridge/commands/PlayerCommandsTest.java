/*
 * Drives the media player end to end through the activity's bridge. Each test sends "player/..."
 * commands with JSON parameters to a launched MainActivity and checks three things: the JSON
 * replies, the JavaScript lines that PageWebViewShadow records in LINES, and the ExoPlayerService
 * start and media notification. Playback changes arrive asynchronously, so checks on state go
 * through waitFor, which idles the looper until a condition holds or 20 s pass. setUp empties the
 * recorded lines and the started-service queue so each test sees only its own effects. tearDown
 * stops playback, clears the playlist and sleep timer, then destroys the activity.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;

import com.pelrivo.media.library.service.ExoPlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PacedAudioTrackShadow;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import stubserver.StubServer;

/**
 * The player bridge commands as the page sends them through MainActivity, on the stub server's
 * 60 s tone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, PacedAudioTrackShadow.class})
public class PlayerCommandsTest {

    // Tests append "?n=<digit>" to this URL to make distinct playlist entries, which queue() and
    // current() reduce back to their digits.
    public static final String TONE = "http://127.0.0.1:8750/media/tone.wav";


    // Replaced in every setUp; tearDown hands it to stopAndClose.
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        controller = AppRun.launch();
        // Emptied after the launch so that indexOf(text, 0) can only match lines written by the
        // test's own commands.
        PageWebViewShadow.LINES.clear();
        // Drains the queue so that the getNextStartedService check after the first play sees the
        // service that play started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the starts of the launch
        }
    }

    @After
    public void tearDown() throws Exception {
        stopAndClose(controller);
    }

    // Null when setUp failed before a controller was assigned, and then there is nothing to close.
    public static void stopAndClose(ActivityController<MainActivity> controller) throws Exception {
        if (controller == null) {
            return;
        }
        // back in front first, also after a test that failed while the activity was stopped
        Lifecycle.State state = controller.get().getLifecycle().getCurrentState();
        if (!state.isAtLeast(Lifecycle.State.STARTED)) {
            controller.start();
        }
        if (!state.isAtLeast(Lifecycle.State.RESUMED)) {
            controller.resume();
        }
        AppRun.bridge(controller.get(), "player/stop", null);
        AppRun.bridge(controller.get(), "player/clearplaylist", null);
        AppRun.bridge(controller.get(), "player/removesleeptimer", null);
        // Gives the three commands time to take effect before the activity is torn down.
        AppRun.idle(300);
        controller.pause().stop().destroy();
    }

    // Error replies are objects too, such as {"error":"404"}, so their codes can be read with
    // getString("error").
    public static JSONObject call(MainActivity activity, String command, String json) throws Exception {
        return new JSONObject(AppRun.bridge(activity, command, json));
    }

    // The condition is checked before each 20 ms idle, so one that already holds returns at once.
    // Exceptions thrown by the condition propagate, and fail ends the loop with an AssertionError
    // after 20 s.
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            AppRun.idle(20);
        }
    }

    // Gives values such as "BUFFERING", "PLAYING" or "PAUSED".
    public static String state(MainActivity activity) throws Exception {
        return call(activity, "player/getstate", null).getString("state");
    }

    // Returns the first line at or after from that contains text, or -1 if none does; a negative
    // from counts as 0. Passing an earlier match's index as from checks event order, as with
    // BUFFERING before PLAYING below.
    public static int indexOf(String text, int from) {
        for (int i = Math.max(from, 0); i < PageWebViewShadow.LINES.size(); i++) {
            if (PageWebViewShadow.LINES.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    // The notification posted with id 1, or null when Robolectric's notification manager has none
    // under that id.
    public static Notification notification() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    // Joins the action titles in their order with commas, for example "rewind,Pause,forward".
    public static String actions(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            titles.append(titles.length() > 0 ? "," : "").append(action.title);
        }
        return titles.toString();
    }

    private MainActivity activity() {
        return controller.get();
    }

    private double position() throws Exception {
        return call(activity(), "player/getposition", null).getDouble("position");
    }

    @Test
    public void playPauseSeekSpeedResumeStop() throws Exception {
        MainActivity a = activity();
        // "{}" is the connected reply; while the activity is stopped, the same command gives error
        // 404.
        assertEquals("{}", AppRun.bridge(a, "player/isplayerconnected", null));
        // The reply only acknowledges the command; the state follows later, hence the waitFor.
        assertEquals("play", call(a, "player/play", "{\"url\":\"" + TONE + "\",\"metaTitle\":\"T1\",\"metaArtist\":\"A1\"}").getString("action"));
        waitFor(() -> state(a).equals("PLAYING"));
        // PLAYING is searched from the BUFFERING line onward, so the assertion requires BUFFERING
        // to come first.
        int buffering = indexOf("playerChangedState({\"state\":\"BUFFERING\"", 0);
        assertTrue(buffering >= 0 && indexOf("playerChangedState({\"state\":\"PLAYING\"", buffering) > buffering);
        assertEquals(ExoPlayerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Notification shown = notification();
        assertEquals("T1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A1", shown.extras.getString(Notification.EXTRA_TEXT));
        // With no playlist, only rewind and forward surround the play/pause action; the playlist
        // test adds Prev and Next.
        assertEquals("rewind,Pause,forward", actions(shown));

        call(a, "player/pause", null);
        waitFor(() -> state(a).equals("PAUSED"));
        assertEquals("rewind,Play,forward", actions(notification()));
        assertTrue(indexOf("\"state\":\"PAUSED\"", 0) >= 0);

        // The seek reply states the target at once, and the following waitFor waits until the
        // player itself reports it.
        assertEquals(20, call(a, "player/seek", "{\"toTime\":20}").getInt("position"));
        waitFor(() -> Math.abs(position() - 20) < 0.5);
        // A relative seek of -5 from 20 gives 15.
        assertEquals(15.0, call(a, "player/seek", "{\"relative\":-5}").getDouble("position"), 0.5);
        waitFor(() -> Math.abs(position() - 15) < 0.5);
        // a file has no wall clock and no live edge: both leave the position
        call(a, "player/seek", "{\"toDTTS\":" + System.currentTimeMillis() / 1000 + "}");
        call(a, "player/seektolive", null);
        // setmaxbitrate answers "{}" even for a plain file.
        assertEquals("{}", AppRun.bridge(a, "player/setmaxbitrate", "{\"maxBitrate\":64000}"));
        AppRun.idle(300);
        // The player is paused, so after the 300 ms idle a position still at 15 shows that none of
        // the last three commands moved it.
        assertEquals(15, position(), 0.5);

        call(a, "player/setplaybackspeed", "{\"playbackSpeed\":1.5}");
        // The speed is applied asynchronously, so it is polled rather than read once.
        waitFor(() -> call(a, "player/getplaybackspeed", null).getDouble("playbackSpeed") == 1.5);
        JSONObject seek = call(a, "player/canseek", null);
        assertEquals(1, seek.getInt("canSeek"));
        assertEquals(60.0, seek.getDouble("length"), 0.1);
        assertEquals(60.0, call(a, "player/getlength", null).getDouble("length"), 0.1);
        // getstatus reports the same state field as getstate.
        assertEquals("PAUSED", call(a, "player/getstatus", null).getString("state"));
        assertTrue(call(a, "player/getbufferedposition", null).getDouble("bufferLength") > 0);

        call(a, "player/resume", null);
        waitFor(() -> state(a).equals("PLAYING"));
        // A position above 15.5 only requires playback to pass the paused 15 by more than the 0.5
        // tolerance used above.
        waitFor(() -> indexOf("playerPosition({", 0) >= 0);
        AppRun.idle(1000);
        assertTrue(position() > 15.5);
        call(a, "player/stop", null);
        waitFor(() -> indexOf("\"state\":\"STOPPED\"", 0) >= 0);
        // The test pins only the STOPPED event, not which state getstate reports after the stop.
        assertFalse(state(a).equals("PLAYING"));
    }

    @Test
    public void icyStreamTitle() throws Exception {
        // no held metadata record: the stub's fixed title
        StubServer.start().reset();
        call(activity(), "player/play", "{\"url\":\"http://127.0.0.1:8750/media/icy.wav\",\"metaTitle\":\"T1\"}");
        waitFor(() -> indexOf("playerMeta(", 0) >= 0);
        // The whole recorded line is compared, including the shadow's "JS[local_webview]" prefix.
        // The event carries only StreamTitle, not the metaTitle "T1" sent with play.
        assertEquals("JS[local_webview] AppEventBridge.playerMeta({\"StreamTitle\":\"Stub Artist - Stub Title\"})",
                PageWebViewShadow.LINES.get(indexOf("playerMeta(", 0)));
    }

    // Concatenates the digit suffixes in playlist order, for example "12" for ?n=1 then ?n=2, or
    // "" for an empty playlist. Ids with more than one digit would run together.
    private String queue() throws Exception {
        JSONArray list = call(activity(), "player/getplaylist", null).getJSONArray("playlist");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            ids.append(list.getJSONObject(i).getString("url").replace(TONE + "?n=", ""));
        }
        return ids.toString();
    }

    // Formats the current item as "position:id", for example "1:4" for ?n=4 at index 1.
    private String current() throws Exception {
        JSONObject item = call(activity(), "player/getcurrentplaylistitem", null);
        return item.getInt("position") + ":" + item.getJSONObject("item").getString("url").replace(TONE + "?n=", "");
    }

    @Test
    public void playlist() throws Exception {
        MainActivity a = activity();
        // The played URL becomes index 0 and the "playlist" array follows it, hence "12".
        call(a, "player/play", "{\"url\":\"" + TONE + "?n=1\",\"metaTitle\":\"one\",\"playlist\":[{\"url\":\"" + TONE + "?n=2\"}]}");
        waitFor(() -> state(a).equals("PLAYING"));
        assertEquals("12", queue());
        assertEquals("rewind,Prev,Pause,Next,forward", actions(notification()));

        // addtoplaylist appends to the end.
        call(a, "player/addtoplaylist", "{\"itemList\":[{\"url\":\"" + TONE + "?n=3\"},{\"url\":\"" + TONE + "?n=4\",\"metaTitle\":\"four\"}]}");
        waitFor(() -> queue().equals("1234"));
        // Positions are zero-based: in "1234", the item at index 3 (4) moves to index 1, giving
        // "1423".
        call(a, "player/moveplaylistitem", "{\"itemPosition\":3,\"targetPosition\":1}");
        waitFor(() -> queue().equals("1423"));
        // Index 2 of "1423" is 2, leaving "143".
        call(a, "player/removefromplaylist", "{\"position\":2}");
        waitFor(() -> queue().equals("143"));
        assertEquals("3", call(a, "player/getplaylist", "{\"position\":2}").getJSONObject("item").getString("url").replace(TONE + "?n=", ""));

        // Cleared so that the currentPlayerItemChanged search below can match only the switch
        // caused by playnext.
        PageWebViewShadow.LINES.clear();
        call(a, "player/playnext", null);
        waitFor(() -> current().equals("1:4"));
        // the service's broadcast through MediaActionReceiver brings the item's title
        waitFor(() -> "four".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        // At index 1 of three, item 4 has both a previous and a next neighbour.
        waitFor(() -> PageWebViewShadow.LINES.stream().anyMatch(line -> line.contains("currentPlayerItemChanged(")
                && line.contains("?n=4") && line.contains("\"hasNext\":true,\"hasPrevious\":true")));
        call(a, "player/startspecificplaylistitem", "{\"position\":2}");
        waitFor(() -> current().equals("2:3"));
        call(a, "player/playprevious", null);
        waitFor(() -> current().equals("1:4"));
        call(a, "player/clearplaylist", null);
        waitFor(() -> queue().isEmpty());
    }

    @Test
    public void volumeRejectedCommandsAndPlayerError() throws Exception {
        MainActivity a = activity();
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Integer division: if the maximum were 15, a volume of 0.5 would set 7, and getvolume
        // would report 7/15 ≈ 0.467 rather than 0.5.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        call(a, "player/setvolume", "{\"volume\":0.5}");
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((double) (max / 2) / max, call(a, "player/getvolume", null).getDouble("volume"), 0.001);
        // A volume above 1 ends at full volume.
        call(a, "player/setvolume", "{\"volume\":3}");
        assertEquals(1.0, call(a, "player/getvolume", null).getDouble("volume"), 0.001);

        // nothing loaded: play without url has nothing to resume
        assertEquals("400", call(a, "player/play", "{}").getString("error"));
        // The codes differ by command. A missing parameter gives 400 for most commands but 404 for
        // startspecificplaylistitem. Out-of-range positions, an item without url and an unknown
        // command give 404.
        assertEquals("400", call(a, "player/setmaxbitrate", "{}").getString("error"));
        assertEquals("400", call(a, "player/setplaybackspeed", "{}").getString("error"));
        assertEquals("404", call(a, "player/setsleeptimer", "{\"length\":60}").getString("error"));
        assertEquals("404", call(a, "player/moveplaylistitem", "{\"itemPosition\":0,\"targetPosition\":0}").getString("error"));
        assertEquals("400", call(a, "player/moveplaylistitem", "{\"itemPosition\":0}").getString("error"));
        assertEquals("400", call(a, "player/removefromplaylist", "{}").getString("error"));
        assertEquals("404", call(a, "player/getplaylist", "{\"position\":0}").getString("error"));
        assertEquals("404", call(a, "player/startspecificplaylistitem", "{}").getString("error"));
        assertEquals("404", call(a, "player/addtoplaylist", "{\"item\":{\"metaTitle\":\"no url\"}}").getString("error"));
        assertEquals("404", call(a, "player/nosuchcommand", null).getString("error"));
        assertEquals("{}", AppRun.bridge(a, "player/getrememberedstate", "{}"));

        // an image is no media
        call(a, "player/play", "{\"url\":\"http://127.0.0.1:8750/cover.png\"}");
        // A failed load is reported as a playerError event on the page, not in the reply.
        waitFor(() -> indexOf("playerError(", 0) >= 0);

        // the activity in the background lets go of the service
        controller.pause().stop();
        assertEquals("404", call(a, "player/isplayerconnected", null).getString("error"));
        controller.start().resume();
        // The restart reconnects to the service asynchronously, so the test idles before asking.
        AppRun.idle(300);
        assertEquals("{}", AppRun.bridge(a, "player/isplayerconnected", null));
    }

    @Test
    public void seekToWallClockStaysInTheWindow() throws Exception {
        // a 60 s window from 2020-01-01T00:00:00Z (1577836800 s)
        MainActivity a = activity();
        // Writes a finished HLS list with one 60 s WebVTT segment beside it in the temp directory.
        // PROGRAM-DATE-TIME dates the window's start.
        File list = File.createTempFile("window", ".m3u8");
        File segment = new File(list.getParentFile(), list.getName() + ".vtt");
        Files.write(segment.toPath(), "WEBVTT\n\n00:00.000 --> 01:00.000\nx\n".getBytes(StandardCharsets.UTF_8));
        Files.write(list.toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:60\n#EXT-X-PROGRAM-DATE-TIME:2020-01-01T00:00:00.000Z\n"
                + "#EXTINF:60,\n" + segment.getName() + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        call(a, "player/play", "{\"url\":\"" + Uri.fromFile(list) + "\"}");
        waitFor(() -> state(a).equals("PLAYING"));
        // Pausing keeps the position from advancing, so the seeks below can be checked exactly.
        call(a, "player/pause", null);
        waitFor(() -> state(a).equals("PAUSED"));
        // 1577836840 - 1577836800 = 40 s into the window, so position 40.
        call(a, "player/seek", "{\"toDTTS\":1577836840}");
        waitFor(() -> Math.abs(position() - 40) < 0.5);
        // before the window and past its end: no seek
        call(a, "player/seek", "{\"toDTTS\":1577836700}");
        call(a, "player/seek", "{\"toDTTS\":1577836900}");
        AppRun.idle(300);
        assertEquals(40, position(), 0.5);
        assertEquals("PAUSED", state(a));
    }
}
