/*
 * Plays a stream with rememberLastPos through the web bridge, pauses, seeks, and reads the saved
 * position back one by one and as a list, then checks that PlayerSaveStateHelper's periodic update
 * can be stopped from a context that refuses bindService. The bridge helpers (call, state,
 * waitFor, TONE) are shared with PlayerCommandsTest, and its stopAndClose tears the player and
 * activity down after the test. Each step waits for the player state the next one needs, because
 * bridge commands act asynchronously.
 */
package de.pelrivo.webapp.library.player;

import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.TONE;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.call;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.state;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ReceiverCallNotAllowedException;
import android.content.ServiceConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PacedAudioTrackShadow;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest;

/**
 * The remembered position of a stream played with rememberLastPos, read back through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, PacedAudioTrackShadow.class})
public class PlayerSaveStateHelperTest {

    // Kept in a field so tearDown can stop the player and close the activity even when the test
    // fails midway.
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        PlayerCommandsTest.stopAndClose(controller);
    }

    @Test
    public void rememberedPosition() throws Exception {
        controller = AppRun.launch();
        MainActivity a = controller.get();
        // The nanoTime suffix gives the stream a URL not used before, so a position remembered for
        // an earlier URL can't match.
        String url = TONE + "?remember=" + System.nanoTime();
        call(a, "player/play", "{\"url\":\"" + url + "\",\"rememberLastPos\":true,\"rememberTimeout\":3600}");
        waitFor(() -> state(a).equals("PLAYING"));
        call(a, "player/pause", null);
        waitFor(() -> state(a).equals("PAUSED"));
        // The seek is done while paused, so the saved position stays at 30 s instead of moving on
        // with playback.
        call(a, "player/seek", "{\"toTime\":30}");
        AppRun.idle(500);

        JSONObject remembered = call(a, "player/getrememberedstate", "{\"url\":\"" + url + "\"}");
        // Remembered states are keyed by the MD5 of the stream URL, so the id must equal
        // Utils.convertUrlToMD5(url).
        assertEquals(Utils.convertUrlToMD5(url), remembered.getString("id"));
        assertEquals("player.state.progress.info", remembered.getString("typ"));
        // 0.5 s tolerance for the saved position; the length of 60 s is the tone's duration as the
        // player reports it.
        assertEquals(30.0, remembered.getDouble("pos"), 0.5);
        assertEquals(60.0, remembered.getDouble("length"), 0.5);
        // The rememberTimeout of 3600 given at play comes back unchanged as timeout.
        assertEquals(3600, remembered.getInt("timeout"));

        // one answer per asked item, empty for an unknown one
        JSONArray list = call(a, "player/getrememberedstatelist",
                "{\"itemList\":[{\"url\":\"" + url + "\"},{\"url\":\"" + TONE + "?never\"}]}").getJSONArray("data");
        assertEquals(2, list.length());
        assertEquals(30.0, list.getJSONObject(0).getDouble("pos"), 0.5);
        // The second URL was never played, so its slot holds an empty object rather than being
        // left out; the list keeps the order of itemList.
        assertEquals(0, list.getJSONObject(1).length());

        // the sleep timer's receiver stops the update between two saves, while no binding is held;
        // a receiver's context may not bind to a service
        call(a, "player/resume", null);
        waitFor(() -> state(a).equals("PLAYING"));
        // Half a second of playback lets the periodic save start, which the next assertion needs.
        AppRun.idle(500);
        PlayerSaveStateHelper helper = PlayerSaveStateHelper.getInstance();
        assertTrue(helper.isPlayerStateUpdateRunning());
        // Any bindService on this wrapper throws as Android does for a receiver's context, so the
        // update has to end without binding through it succeeding.
        helper.stopPlayerStateUpdate(new ContextWrapper(a.getApplicationContext()) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                throw new ReceiverCallNotAllowedException("BroadcastReceiver components are not allowed to bind to services");
            }
        });
        // The stop may take effect after the call returns, so the flag is polled instead of read
        // once.
        waitFor(() -> !helper.isPlayerStateUpdateRunning());
    }
}
