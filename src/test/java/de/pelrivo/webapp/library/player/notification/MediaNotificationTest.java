/*
 * Drives the media notification that playback brings up: the tap and pause-button intents it
 * carries, the action labels after pausing, and the titles and cover it takes from a polled
 * metadata URL. setUp launches MainActivity and clears the stub server and the recorded page
 * JavaScript; play() starts TONE with fixed titles through the bridge and drains the service
 * starts the player itself makes, so each test sees only the intents its own steps send. The last
 * test uses its own blocking HTTP server to make a metadata answer arrive only after a second
 * stream has started, and checks that it changes nothing.
 */
package de.pelrivo.webapp.library.player.notification;

import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.TONE;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.actions;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.call;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.notification;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.state;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;

import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PacedAudioTrackShadow;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest;
import stubserver.StubServer;

/**
 * The media notification while the player plays: its buttons, the tap that opens the player, and
 * the titles polled from the metadata URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, PacedAudioTrackShadow.class})
public class MediaNotificationTest {

    private ActivityController<MainActivity> controller;
    // The Robolectric application, used to read the started activities and services its shadow
    // records.
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        controller = AppRun.launch();
        // start() returns the shared stub server; reset() drops the requests and posted data left
        // by another test.
        StubServer.start().reset();
        // Cleared so the openFullscreenPlayer() check finds only JavaScript run in this test.
        PageWebViewShadow.LINES.clear();
    }

    @After
    public void tearDown() throws Exception {
        PlayerCommandsTest.stopAndClose(controller);
        StubServer.start().reset();
    }

    // extra is a JSON fragment starting with a comma, added inside the play object after
    // metaArtist; "" plays with the fixed titles only.
    private void play(String extra) throws Exception {
        MainActivity a = controller.get();
        call(a, "player/play", "{\"url\":\"" + TONE + "\",\"metaTitle\":\"T1\",\"metaArtist\":\"A1\"" + extra + "}");
        waitFor(() -> state(a).equals("PLAYING"));
        // getNextStartedService removes each intent it returns, so the empty loop drains the queue
        // until it yields null.
        while (shadowOf(app).getNextStartedService() != null) {
            // the player's own foreground start
        }
    }

    @Test
    public void buttonsAndTap() throws Exception {
        play("");
        Notification shown = notification();
        assertEquals("10001", shown.getChannelId());

        // the tap opens MainActivity, which asks the page to open its player
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("webview.open.player", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Delivering the tap intent to the running activity needs the pause, newIntent, resume
        // order a real activity goes through.
        controller.pause().newIntent(tap).resume();
        AppRun.idle(300);
        assertTrue(PageWebViewShadow.LINES.contains("JS[local_webview] openFullscreenPlayer()"));

        // the pause button goes through MediaActionReceiver to the service as a media button
        shown.actions[1].actionIntent.send();
        AppRun.idle(300);
        Intent button = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, button.getAction());
        assertEquals(ExoPlayerService.class.getName(), button.getComponent().getClassName());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, ((KeyEvent) button.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        // After the pause, the middle action is labelled Play instead of pause.
        assertEquals("rewind,Play,forward", actions(notification()));
    }

    @Test
    public void metadataPolling() throws Exception {
        // Android creates the manifest's providers at start, Robolectric does not
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // Posting JSON to /metadata stores it on the stub server, which serves it to the later
        // GETs the player polls.
        HttpURLConnection post = (HttpURLConnection) new URL(StubServer.start().baseUrl() + "/metadata").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"title\":\"T2\",\"artist\":\"A2\",\"cover\":\"" + StubServer.start().baseUrl() + "/cover.png\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        // The <timestamp> placeholder in metaUrl is replaced on each poll, which the ts check
        // below confirms.
        play(",\"metaUrl\":\"" + StubServer.start().baseUrl() + "/metadata?ts=<timestamp>\"");
        waitFor(() -> "T2".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("A2", notification().extras.getString(Notification.EXTRA_TEXT));
        // the polled cover is fetched for the notification
        waitFor(() -> !StubServer.start().requests("/cover.png").isEmpty());
        // Index 0 is the POST above, so index 1 is the player's first poll.
        Map<String, String> request = StubServer.start().requests("/metadata").get(1);
        assertEquals("GET", request.get("_method"));
        // At least nine digits: the placeholder became a number, not kept as text.
        assertTrue(request.get("ts").matches("\\d{9,}"));
    }

    @Test
    public void polledTitlesOfAStreamLeftBehindAreDropped() throws Exception {
        // a metadata server that answers once the page has switched to another stream
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch switched = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, read back by getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.countDown();
            try {
                // The 20 s limit keeps the handler thread from waiting forever if the test fails
                // before releasing it.
                switched.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"title\":\"Old\",\"artist\":\"Old\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            play(",\"metaUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\"");
            waitFor(() -> asked.getCount() == 0);
            // The second stream (?n=2) comes with its own titles and no metaUrl, while the first
            // stream's poll is still waiting for its answer.
            call(controller.get(), "player/play", "{\"url\":\"" + TONE + "?n=2\",\"metaTitle\":\"T3\",\"metaArtist\":\"A3\"}");
            waitFor(() -> "T3".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
            waitFor(() -> state(controller.get()).equals("PLAYING"));
            // Extra time so the switch has fully settled before the old answer is let through.
            AppRun.idle(500);
            switched.countDown();
            // Gives the late "Old" answer time to reach the player; the titles must still be T3
            // afterwards.
            AppRun.idle(1000);
            assertEquals("T3", Player.getInstance().getMetaData().metaTitle);
            assertEquals("T3", notification().extras.getString(Notification.EXTRA_TITLE));
        } finally {
            // Released again in case an assertion failed first, so the handler returns and stop(0)
            // does not have to wait for it.
            switched.countDown();
            server.stop(0);
        }
    }
}
