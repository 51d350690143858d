/*
 * Robolectric tests that launch MainActivity against stub servers and check push work from end to
 * end. Each test drives push bridge commands through AppRun.bridge, reads what the listener
 * collected, and polls the stub server's recorded /push/device posts. Setup clears the shadow's
 * JavaScript lines and resets the stub server before launch, so startup posts are recorded. The
 * listener is registered only after launch, so it misses updates made during startup.
 */
package com.pelrivo.breakingpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkManager;

import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import stubserver.StubServer;

/**
 * The push jobs of the start as the app runs them: the page's push bridge commands through
 * MainActivity, the device registration when MainActivity starts, a new FCM token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class BreakingPushTest {

    private ActivityController<MainActivity> controller;
    /**
     * Holds each map passed to the listener, in order; its toString form is what the tests
     * compare, for example "[{uc=42}]".
     */
    private final List<Map<String, String>> updates = new ArrayList<>();
    private final PushConfigurationUpdateListener listener = updates::add;

    @Before
    public void launch() throws Exception {
        // LINES collects the JavaScript lines the shadow WebView saw; clearing it keeps the
        // contains check to this test's lines.
        PageWebViewShadow.LINES.clear();
        AppRun.startServers();
        StubServer.start().reset();
        controller = AppRun.launch();
        BreakingPush.getInstance().registerConfigurationChangeListener(listener);
    }

    @After
    public void stop() {
        BreakingPush.getInstance().unregisterConfigurationChangeListener(listener);
        controller.pause().stop().destroy();
    }

    @Test
    public void setConfigThroughTheBridgeIsStoredNotifiedAndPosted() throws Exception {
        // setconfig answers {}; getconfig answers a JSON object mapping the asked key to its
        // value.
        assertEquals("{}", AppRun.bridge(controller.get(), "push/setconfig", "{\"k\":\"uc\",\"v\":\"42\"}"));
        assertEquals("{\"uc\":\"42\"}", AppRun.bridge(controller.get(), "push/getconfig", "{\"k\":\"uc\"}"));
        assertEquals("[{uc=42}]", updates.toString());
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("breaking_push", Context.MODE_PRIVATE)
                .getString("configuration", "");
        assertTrue(stored, stored.contains("\"uc\":\"42\""));

        // Posts go out in the background, so the test polls for one carrying uc and checks that it
        // also carries the app's id and its "as" value.
        Map<String, String> post = awaitDevicePost("uc");
        assertEquals("42", post.get("uc"));
        assertEquals("bpdemo", post.get("app_id"));
        assertEquals("demo-secret", post.get("as"));

        BreakingPush.getInstance().removeConfiguration("uc");
        // After removal, getconfig still lists the key, with "" as its value.
        assertEquals("{\"uc\":\"\"}", AppRun.bridge(controller.get(), "push/getconfig", "{\"k\":\"uc\"}"));
    }

    @Test
    public void subscribeThroughTheBridgeIsStoredAndEnqueuesTheChannelUpdate() throws Exception {
        assertEquals("{}", AppRun.bridge(controller.get(), "push/subscribe", "{\"channel\":\"news\"}"));
        assertEquals("{\"result\":1}", AppRun.bridge(controller.get(), "push/hassubscribed", "{\"channel\":\"news\"}"));
        assertEquals("[news]", BreakingPush.getInstance().getSubscribedChannels().toString());
        // Subscribing has queued unique work under that name.
        assertFalse(WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("KonsoleChannelUpdateWorker").get().isEmpty());

        assertEquals("{}", AppRun.bridge(controller.get(), "push/unsubscribe", "{\"channel\":\"news\"}"));
        assertEquals("{\"result\":0}", AppRun.bridge(controller.get(), "push/hassubscribed", "{\"channel\":\"news\"}"));
    }

    @Test
    public void mainActivityStartRegistersTheDeviceAndANewTokenReachesThePage() throws Exception {
        // The start registration carries tz and a non-null lc.
        Map<String, String> registration = awaitDevicePost("tz");
        assertNotNull(registration.get("lc"));

        // The service's onNewToken is called directly; idling lets the background work run before
        // the checks.
        Robolectric.buildService(KonsoleMessagingService.class).create().get().onNewToken("tok");
        AppRun.idle(200);
        assertEquals("tok", BreakingPush.getInstance().getConfiguration("pk"));
        assertTrue(PageWebViewShadow.LINES.toString(),
                PageWebViewShadow.LINES.contains("JS[local_webview] AppEventBridge.onConfigChanged({\"pk\":\"tok\"})"));

        // The pk post is awaited so it cannot show up after the reset. The restart must then post
        // again, and that post must still carry the stored token.
        awaitDevicePost("pk");
        StubServer.start().reset();
        controller.pause().stop().start().resume();
        assertEquals("tok", awaitDevicePost("tz").get("pk"));
    }

    /**
     * The first device post of this test's device that holds the key (posts are sent in the
     * background).
     */
    static Map<String, String> awaitDevicePost(String key) throws InterruptedException {
        // Matching dk leaves out posts for other tests' devices that may still arrive. Polls every
        // 50 ms for up to 10 s, and on timeout the error lists every recorded post.
        String deviceKey = BreakingPush.getInstance().getConfiguration("dk");
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (Map<String, String> post : StubServer.start().requests("/push/device")) {
                if (post.containsKey(key) && deviceKey.equals(post.get("dk"))) {
                    return post;
                }
            }
            AppRun.idle(50);
        }
        throw new AssertionError("no /push/device post with " + key + ": " + StubServer.start().requests("/push/device"));
    }
}
