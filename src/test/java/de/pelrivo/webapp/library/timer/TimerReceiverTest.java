/*
 * Tests the sleep timer end to end. Each test launches the app, plays TONE through the bridge,
 * sets a 120-second timer, and then fires its alarm by sending the PendingIntent that
 * sleepTimerAlarm finds. The first test stays in the foreground: it checks the page callbacks
 * recorded by PageWebViewShadow, the player pausing, the timer being cleared, and then
 * removesleeptimer on a second timer. The second test stops the activity first, so the alarm has
 * to reach the player as a media-button start. tearDown closes the activity and removes any timer,
 * so no timer state carries over to the next test.
 */
package de.pelrivo.webapp.library.timer;

import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.TONE;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.call;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.state;
import static de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PacedAudioTrackShadow;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommandsTest;

/**
 * The sleep timer: set and read through the bridge, and its alarm, fired by hand as Robolectric
 * fires none, pausing the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, PacedAudioTrackShadow.class})
public class TimerReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // Taken from the same application the app runs in, so its shadow lists the alarms the app
    // scheduled.
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        PlayerCommandsTest.stopAndClose(controller);
        // Removes the timer even when a test fails before clearing it itself.
        TimerManager.getInstance().removeSleepTimer(app);
    }

    /** The sleep timer's alarm; the activity's stop sets the sync alarm too. */
    private PendingIntent sleepTimerAlarm() {
        // The alarm is picked by its receiver class, so its trigger time and its place in the list
        // don't matter.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // An alarm with no operation, or whose intent names no component, can't be the timer's
            // and is passed over.
            Intent intent = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(TimerReceiver.class.getName())) {
                return alarm.operation;
            }
        }
        throw new AssertionError("no sleep timer alarm");
    }

    @Test
    public void sleepTimerElapsesAndPauses() throws Exception {
        controller = AppRun.launch();
        MainActivity a = controller.get();
        call(a, "player/play", "{\"url\":\"" + TONE + "\"}");
        waitFor(() -> state(a).equals("PLAYING"));
        // Cleared here so the checks below only see lines from the timer, not from launch and
        // play.
        PageWebViewShadow.LINES.clear();

        // bridge drops the mime line, so "{}" is the whole reply body.
        assertEquals("{}", AppRun.bridge(a, "player/setsleeptimer", "{\"length\":120}"));
        AppRun.idle(300);
        // A tolerance of 2 seconds allows for time passing between setting and reading; a reading
        // of 119.7 passes.
        assertEquals(120, call(a, "player/getsleeptimer", null).getDouble("sec"), 2);
        assertTrue(PageWebViewShadow.LINES.stream().anyMatch(line -> line.contains("playerSleepTimer(") && line.contains("ELAPSING")));

        // send() delivers the saved intent as the alarm would when it triggers.
        sleepTimerAlarm().send();
        AppRun.idle(300);
        assertTrue(PageWebViewShadow.LINES.stream().anyMatch(line -> line.contains("playerSleepTimer(") && line.contains("ELAPSED")));
        waitFor(() -> state(a).equals("PAUSED"));
        // -1 is the reply with no timer set; it is checked both after the timer elapses and after
        // it is removed.
        assertEquals(-1, call(a, "player/getsleeptimer", null).getInt("sec"));
        assertFalse(TimerManager.getInstance().isSleepTimerActive(app));

        // removesleeptimer drops a set timer
        call(a, "player/setsleeptimer", "{\"length\":300}");
        AppRun.idle(300);
        call(a, "player/removesleeptimer", null);
        AppRun.idle(300);
        assertEquals(-1, call(a, "player/getsleeptimer", null).getInt("sec"));
        assertFalse(TimerManager.getInstance().isSleepTimerActive(app));
    }

    @Test
    public void inTheBackgroundTheAlarmSendsAPauseButton() throws Exception {
        controller = AppRun.launch();
        MainActivity a = controller.get();
        call(a, "player/play", "{\"url\":\"" + TONE + "\"}");
        waitFor(() -> state(a).equals("PLAYING"));
        call(a, "player/setsleeptimer", "{\"length\":120}");
        AppRun.idle(300);
        // the app goes to the background and lets go of the service
        controller.pause().stop();
        // With the service unbound, the timer cannot reach the player directly, which is the case
        // this test covers.
        assertFalse(Player.getInstance().isServiceBound());
        // Empties the queue so the next getNextStartedService returns the alarm's start and
        // nothing older.
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier starts
        }

        sleepTimerAlarm().send();
        AppRun.idle(300);
        // The start is read from the queue, not run, so the checks concern what the alarm itself
        // sent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, start.getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, ((KeyEvent) start.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        // The stored timer state is reset even though no activity is running.
        assertEquals("NO_TIMER", SettingsHelper.getString(app, TimerManager.SLEEP_TIMER_STATE, ""));
        assertFalse(TimerManager.getInstance().isSleepTimerActive(app));
        assertEquals("rewind,Play,forward", PlayerCommandsTest.actions(PlayerCommandsTest.notification()));
    }
}
