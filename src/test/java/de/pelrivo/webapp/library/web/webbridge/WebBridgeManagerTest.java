/*
 * Sends AppBridge requests through MainActivity with AppRun.bridge and compares the JSON text each
 * one returns. The first test swaps the app's Matomo tracker by reflection for a subclass that
 * records page views, so a page view request can be followed all the way to the tracker. The
 * second test walks the error replies: an unknown group or sub-command, a missing parameter, a
 * parameter of the wrong type and a failure inside a handler. The bridge must keep answering
 * normally after each of them.
 */
package de.pelrivo.webapp.library.web.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTracker;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTrackerImpl;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;

/**
 * AppBridge requests through MainActivity's web view client: routing to a group and its message
 * to MainActivity, and the replies for unknown names, bad parameters and failures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class WebBridgeManagerTest {

    /**
     * The %s receives the name that was not found, for example "nogroup" for the path "nogroup/x".
     */
    private static final String NOT_FOUND = "{\"msg\":\"SUB COMMMAND %s +  NOT FOUND\",\"error\":\"404\"}";
    private static final String MISSING = "{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}";

    @Test
    public void pageViewReachesTheMatomoTracker() throws Exception {
        MainActivity activity = AppRun.launch().get();
        List<String> pageViews = new ArrayList<>();
        // Reflection replaces the private tracker field on the running Application, so the bridge
        // request reaches the recording subclass below and not the real one.
        Field tracker = Application.class.getDeclaredField("mMatomoTracker");
        tracker.setAccessible(true);
        tracker.set(Application.getInstance(), new MatomoTrackerImpl() {
            @Override
            public void matomoPageView(Activity from, String title, String path) {
                // The tracker must be handed the very activity that received the request.
                assertSame(activity, from);
                pageViews.add(title + " " + path);
            }
        });

        // The "ok" reply is checked before the tracker has been called, so the page view can
        // arrive later through the main looper.
        assertEquals("{\"status\":\"ok\"}",
                AppRun.bridge(activity, "analytics/matomopageview", "{\"title\":\"Start\",\"path\":\"/start\"}"));
        // Gives the posted work 200 ms to run before the recorded page views are checked.
        AppRun.idle(200);
        assertEquals(List.of("Start /start"), pageViews);
    }

    @Test
    public void namesParametersAndFailuresAnswerTheirReplies() throws Exception {
        MainActivity activity = AppRun.launch().get();

        // unknown group or sub-command, names in any case
        assertEquals(String.format(NOT_FOUND, "nogroup"), AppRun.bridge(activity, "nogroup/x", null));
        assertEquals(String.format(NOT_FOUND, "foo"), AppRun.bridge(activity, "player/foo", null));
        assertEquals(String.format(NOT_FOUND, "x"), AppRun.bridge(activity, "analytics/x", null));
        // An empty path has no group name, and the reply carries "null" in its place.
        assertEquals(String.format(NOT_FOUND, "null"), AppRun.bridge(activity, "", null));
        // The path is matched regardless of case, and the reply is the network status as
        // Robolectric reports it.
        assertEquals("{\"status\":\"wifi\"}", AppRun.bridge(activity, "System/GetNetworkStatus", null));

        // no query is an empty parameter map, so a required parameter is reported missing
        assertEquals(MISSING, AppRun.bridge(activity, "download/isdownloaded", null));
        // A URL alone is not enough for downloadfile; the other test below passes a downloadID as
        // well.
        assertEquals(MISSING, AppRun.bridge(activity, "download/downloadfile", "{\"url\":\"http://x/a.mp3\"}"));
        // A number where a URL string is expected gives the bad-type reply, not the missing one.
        assertEquals("{\"msg\":\"PARAMATER HAS BAD TYPE\",\"error\":\"404\"}",
                AppRun.bridge(activity, "system/openbrowser", "{\"url\":5}"));

        // a failure while handling answers the generic error, and the bridge keeps answering
        assertEquals("{\"msg\":\"error\",\"error\":\"404\"}", AppRun.bridge(activity, "download/isdownloaded", "{downloadID"));
        // A well-formed request right after the failure still gets its normal answer: result 0 for
        // an ID that was never downloaded.
        assertEquals("{\"result\":0}", AppRun.bridge(activity, "download/isdownloaded", "{\"downloadID\":\"none\"}"));
    }
}
