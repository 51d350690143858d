/*
 * Runs the path from the page's videoplayer/play request to the fullscreen video activity. The
 * main activity is launched and the request is sent through its bridge, then the intent it starts
 * is taken from the shadow application. The fullscreen activity is then built in the lifecycle
 * order Android uses when one activity replaces another. Tests then drive the player singleton
 * directly (seek, back, pause/resume) and read its current media and state. The page's side is
 * seen through PageWebViewShadow.LINES. tearDown stops the stream and destroys both activities so
 * the static player does not carry over into the next test.
 */
package de.pelrivo.webapp.library.activity;

import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.TONE;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.call;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PacedAudioTrackShadow;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import de.pelrivo.webapp.library.utils.OrientationManager;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest;

/**
 * Fullscreen video as videoplayer/play starts it from the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, PacedAudioTrackShadow.class})
public class FullscreenVideoPlayerActivityTest {

    // Shared with the main activity and the orientation manager, and used to read which activity
    // was started.
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    // Stays null until startFullscreen builds it, and a test that destroys it itself sets it back
    // to null so tearDown skips it.
    private ActivityController<FullscreenVideoPlayerActivity> fullscreen;

    @After
    public void tearDown() throws Exception {
        if (fullscreen != null) {
            // The stream is stopped before the activity is destroyed. The main activity is closed
            // last, through the helper PlayerCommandsTest also uses.
            Player.getInstance().stopStream();
            fullscreen.pause().stop().destroy();
        }
        PlayerCommandsTest.stopAndClose(controller);
    }

    private static String current() {
        // The URL of the media the player singleton holds now, used to follow the switch from the
        // first video to the playlist entry.
        return Player.getInstance().getCurrentMediaInfos().getUrl();
    }

    /**
     * The page asks for the video; MainActivity lets go of the service and starts the fullscreen
     * activity, which binds it anew and plays.
     */
    private Intent startFullscreen(String json) throws Exception {
        controller = AppRun.launch();
        // The bridge reply must carry the action play before the started activity is looked for.
        assertEquals("play", call(controller.get(), "videoplayer/play", json).getString("action"));
        // Idling lets the start request reach the shadow application, where getNextStartedActivity
        // can find it.
        AppRun.idle(300);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(FullscreenVideoPlayerActivity.class.getName(), start.getComponent().getClassName());
        // The player service is registered before the fullscreen activity is built, so its bind in
        // setup can find the service.
        AppRun.registerPlayerService();
        // The old activity pauses, the new one runs create/start/resume through setup, and only
        // then does the old one stop: the order of a real activity switch.
        controller.pause();
        fullscreen = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, start).setup();
        controller.stop();
        // The state is asked through the main activity's bridge, as the page would do it, until
        // the player reports PLAYING.
        waitFor(() -> "PLAYING".equals(call(controller.get(), "videoplayer/getstate", null).optString("state")));
        return start;
    }

    @Test
    public void videoplayerPlayWithSubtitleAndPlaylist() throws Exception {
        // A WEBVTT file with one cue covering the first minute, handed to the page as a file URI.
        File vtt = File.createTempFile("subtitle", ".vtt");
        Files.write(vtt.toPath(), "WEBVTT\n\n00:00.000 --> 01:00.000\nHallo\n".getBytes(StandardCharsets.UTF_8));
        String subtitle = Uri.fromFile(vtt).toString();
        Intent start = startFullscreen("{\"url\":\"" + TONE + "?v=1\",\"subtitle\":\"" + subtitle
                + "\",\"playlist\":[{\"url\":\"" + TONE + "?v=2\",\"pos\":20}]}");
        assertEquals(TONE + "?v=1", start.getStringExtra("streamURL"));
        assertEquals(subtitle, start.getStringExtra("subtitle"));
        // The JSON gives the playlist position as 20 and the intent carries 20000, so seconds are
        // turned into milliseconds on the way to the activity.
        assertEquals(20000, ((List<PlaylistMediaItem>) start.getSerializableExtra("playlist")).get(0).pos);
        assertEquals(TONE + "?v=1", current());
        assertEquals(subtitle, Player.getInstance().getCurrentMediaInfos().getSubtitleUrl());

        FullscreenVideoPlayerActivity activity = fullscreen.get();
        // The fullscreen button toggles the requested orientation: the first click gives sensor
        // landscape, the second sensor portrait.
        activity.findViewById(R.id.exo_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        activity.findViewById(R.id.exo_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // the end of the first video leads to the playlist's next one, at its start position
        Player.getInstance().seekTo(59_000);
        // The URL switches to the playlist entry with v=2.
        waitFor(() -> current().equals(TONE + "?v=2"));
        waitFor(() -> Player.getInstance().isPlaying());
        // The player must have started the next entry at its 20 000 ms start position, not at 0.
        assertTrue(Player.getInstance().getCurrentPosition() >= 20_000);

        // Back finishes the activity, and the page hears a STOPPED state line.
        activity.onBackPressed();
        AppRun.idle(300);
        assertTrue(activity.isFinishing());
        assertTrue(PageWebViewShadow.LINES.stream().anyMatch(line -> line.contains("\"state\":\"STOPPED\"")));
    }

    @Test
    public void completionFinishesTheActivity() throws Exception {
        startFullscreen("{\"url\":\"" + TONE + "?v=3\"}");
        // Seeking near the end of the only entry. With no playlist, completion alone must finish
        // the activity.
        Player.getInstance().seekTo(59_000);
        waitFor(() -> fullscreen.get().isFinishing());
    }

    @Test
    public void resumeAfterAPauseAloneRestartsAndDestroyLetsGoOfTheOrientationManager() throws Exception {
        startFullscreen("{\"url\":\"" + TONE + "?v=4\"}");
        // a dialog in front pauses the activity without stopping it
        fullscreen.pause().resume();
        // After resume, the player must be bound to its service again and playing.
        waitFor(() -> Player.getInstance().isServiceBound() && Player.getInstance().isPlaying());

        FullscreenVideoPlayerActivity activity = fullscreen.get();
        activity.onBackPressed();
        AppRun.idle(300);
        assertTrue(PageWebViewShadow.LINES.stream().anyMatch(line -> line.contains("\"state\":\"STOPPED\"")));
        // The activity is destroyed here, and the field is cleared so tearDown does not destroy it
        // a second time.
        fullscreen.pause().stop().destroy();
        fullscreen = null;
        // the device turned after the activity is gone
        OrientationManager orientation = OrientationManager.getInstance(app);
        // A turn from portrait through 45 to 95 degrees. Afterwards the destroyed activity's
        // requested orientation is still unspecified, so the manager no longer acts on it.
        orientation.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        orientation.onOrientationChanged(45);
        orientation.onOrientationChanged(95);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
