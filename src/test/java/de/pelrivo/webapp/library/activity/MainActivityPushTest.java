/*
 * Sends a data push through the messaging service and checks that the page receives it, once on
 * arrival and once after the notification is clicked. The push is handed to onMessageReceived
 * directly, and the test looks for the result in the JavaScript lines PageWebViewShadow records.
 * The notification manager and interaction manager singletons are cleared by reflection, because
 * their static instances would otherwise carry activities and state from earlier tests.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.breakingpush.KonsoleMessagingService;
import com.pelrivo.breakingpush.smartnotification.InteractionManager;
import com.pelrivo.breakingpush.smartnotification.SmartNotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;

/**
 * A push reaching the page: on arrival through the push listener, on a click through the intent
 * the notification starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class MainActivityPushTest {

    /**
     * The recorded line for a pushNotification call in the main web view. The payload is itself a
     * JSON string, so it starts as an escaped object inside the quotes.
     */
    private static final String PUSHED = "JS[local_webview] AppEventBridge.pushNotification({\"payload\":\"{";

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Clears the static SmartNotificationManager before each launch, so every test builds a
        // new one.
        resetManager();
        // Activities other test classes left started are still registered, and may throw
        Field interactions = InteractionManager.class.getDeclaredField("instance");
        interactions.setAccessible(true);
        interactions.set(null, null);
        controller = AppRun.launch();
        // Lines from the launch itself are dropped, so only push-related lines remain to be
        // matched.
        PageWebViewShadow.LINES.clear();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // Cleared again so a later test class does not inherit this test's manager.
        resetManager();
    }

    private static void resetManager() throws Exception {
        Field instance = SmartNotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void push(String title) throws Exception {
        // A text push with a title and a message. Only the title is matched on the page later.
        Map<String, String> data = new HashMap<>();
        data.put("typ", "text");
        data.put("title", title);
        data.put("message", "M");
        // A new service instance gets the message the way Firebase would hand it over. The
        // builder's address only serves to construct the RemoteMessage.
        Robolectric.buildService(KonsoleMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("test@fcm.googleapis.com").setData(data).build());
        // Idling lets the posted work reach the web view.
        AppRun.idle(300);
    }

    private boolean pageGot(String title, boolean opened) {
        for (String line : PageWebViewShadow.LINES) {
            // Inside the payload string the title's quotes appear escaped. The line must end with
            // the opened flag, which tells an arrival (false) from a click (true).
            if (line.startsWith(PUSHED) && line.contains("\\\"title\\\":\\\"" + title + "\\\"")
                    && line.endsWith("\"opened\":" + opened + "})")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void arrivingPushReachesThePage() throws Exception {
        push("Arrived");
        assertTrue(PageWebViewShadow.LINES.toString(), pageGot("Arrived", false));
    }

    @Test
    public void clickedPushOpensThePageWithItsPayload() throws Exception {
        push("Clicked");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first active notification's content intent is fired like a tap. Idling the main
        // looper lets the started activity be recorded.
        manager.getActiveNotifications()[0].getNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the notification started, which is then delivered to the running activity.
        Intent started = shadowOf(app).getNextStartedActivity();

        // The system hands the intent to the running singleTop activity
        controller.pause().newIntent(started).resume();
        // Idling lets the intent's payload reach the page as an opened push.
        AppRun.idle(300);
        assertTrue(PageWebViewShadow.LINES.toString(), pageGot("Clicked", true));
    }
}
