/*
 * Tests the push configuration and channel rules against the BreakingPush and ConfigurationManager
 * singletons, with no activity launched. A listener collects every configuration update. Console
 * posts are read from the stub server and filtered by this test's device key, since posts from
 * other tests can still arrive. One test changes the default Locale, so setup saves it and
 * teardown restores it. The meta-data test builds its own BreakingPush so that a failed start
 * leaves the singleton untouched.
 */
package com.pelrivo.breakingpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.pelrivo.webapp.library.testing.AppRun;
import stubserver.StubServer;

/**
 * The rules under the push configuration and channels: what is stored, what reaches listeners
 * and the console, the "DEF" channel, and a library left uninitialised by bad meta-data.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {

    private final List<Map<String, String>> updates = new ArrayList<>();
    private final PushConfigurationUpdateListener listener = updates::add;
    /**
     * The default Locale at setup; tearDown restores it, and one test uses it to pick a different
     * locale.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        StubServer.start().reset();
        locale = Locale.getDefault();
        BreakingPush.getInstance().registerConfigurationChangeListener(listener);
    }

    @After
    public void tearDown() {
        BreakingPush.getInstance().unregisterConfigurationChangeListener(listener);
        Locale.setDefault(locale);
    }

    @Test
    public void onlyChangedValuesAreNotifiedAndPosted() throws Exception {
        BreakingPush push = BreakingPush.getInstance();
        push.addConfiguration("uc", "42");
        push.addConfiguration("uc", "42");
        push.addConfiguration("uc", "43");
        // The repeated 42 is neither notified nor posted; only real changes reach the listener.
        assertEquals("[{uc=42}, {uc=43}]", updates.toString());
        push.removeConfiguration("uc");
        assertNull(push.getConfiguration("uc"));
        push.addConfiguration("uc", "43");
        // Removal notifies nothing, and adding 43 after removal counts as a change again: size 3,
        // not 4.
        assertEquals(3, updates.size());

        // A fixed wait instead of polling; the three posts expected are 42, 43 and the re-added
        // 43, so the removal is not posted.
        AppRun.idle(1000);
        List<String> posted = new ArrayList<>();
        String deviceKey = push.getConfiguration("dk");
        for (Map<String, String> post : devicePosts(deviceKey)) {
            posted.add(post.get("uc"));
        }
        assertEquals("[42, 43, 43]", posted.toString());
    }

    @Test
    public void initializeKeepsTheDeviceKeyAndPostsOnlyChangedLocale() throws Exception {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        manager.initialize();
        String deviceKey = BreakingPush.getInstance().getConfiguration("dk");
        // The device key is a 36-character string created on the first initialize.
        assertEquals(36, deviceKey.length());
        assertEquals(Locale.getDefault().toString(), BreakingPush.getInstance().getConfiguration("lc"));
        updates.clear();
        manager.initialize();
        assertEquals(deviceKey, BreakingPush.getInstance().getConfiguration("dk"));
        // Both updates return null when nothing changed, and a repeat initialize notifies nothing.
        assertNull(manager.updateDeviceLocals());
        assertNull(manager.updateDeviceTimeZone());
        assertTrue(updates.isEmpty());

        // Picks a locale that surely differs from the saved one: ITALY, or JAPAN if the default
        // already was ITALY.
        Locale.setDefault(locale.equals(Locale.ITALY) ? Locale.JAPAN : Locale.ITALY);
        BreakingPush.getInstance().onLocalesChanged();
        String lc = Locale.getDefault().toString();
        assertEquals("[{lc=" + lc + "}]", updates.toString());
        AppRun.idle(1000);
        List<Map<String, String>> posts = devicePosts(deviceKey);
        assertEquals(3, posts.size());
        assertEquals(lc, posts.get(2).get("lc"));
        // The last post carries only the changed locale; tz is left out because it did not change.
        assertFalse(posts.get(2).containsKey("tz"));
    }

    @Test
    public void emptyChannelsBecomeDefAndListsHoldNoDuplicates() {
        BreakingPush push = BreakingPush.getInstance();
        push.subscribe("");
        push.subscribe("news");
        push.subscribe("news");
        push.subscribeToPushChannels(new String[]{null, "sport", "news"});
        // "" and null both become DEF, and subscribing to a channel already held adds nothing.
        assertEquals("[DEF, news, sport]", push.getSubscribedChannels().toString());
        // Clearing the returned list leaves the stored channels alone, so the getter hands out a
        // separate list.
        push.getSubscribedChannels().clear();
        // null removes DEF, and an unknown channel changes nothing, which leaves [news, sport].
        push.unSubscribe(null);
        push.unSubscribe("weather");
        assertEquals("[news, sport]", push.getSubscribedChannels().toString());
        push.unSubscribeAll();
        assertTrue(push.getSubscribedChannels().isEmpty());
    }

    @Test
    public void missingOrNonStringMetaDataLeavesTheLibraryUninitialised() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow's package meta-data is mutable, so changes here are seen by the next
        // onApplicationCreate.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        String secretKey = app.getString(R.string.metadata_key_app_secret);
        String secret = metaData.getString(secretKey);
        try {
            // An integer under the key gives the "empty" message and a removed key gives the
            // "missing" one; finally restores the string for later tests.
            metaData.putInt(secretKey, 1234);
            assertInitializationFails(app, "Application Secret is empty the metadata");
            metaData.remove(secretKey);
            assertInitializationFails(app, "Application Secret is missing the metadata");
        } finally {
            metaData.putString(secretKey, secret);
        }
    }

    /**
     * The console posts of this test's device (posts of other tests may still arrive).
     */
    private static List<Map<String, String>> devicePosts(String deviceKey) {
        List<Map<String, String>> posts = new ArrayList<>();
        for (Map<String, String> post : StubServer.start().requests("/push/device")) {
            if (deviceKey.equals(post.get("dk"))) {
                posts.add(post);
            }
        }
        return posts;
    }

    private static void assertInitializationFails(Application app, String message) {
        // A fresh instance, not the singleton. After a failed start, subscribe and
        // addConfiguration are ignored and nothing reaches the preferences.
        BreakingPush push = new BreakingPush();
        try {
            push.onApplicationCreate(app, 0);
            fail();
        } catch (InitializationException e) {
            assertEquals(message, e.getMessage());
        }
        assertFalse(push.isInitialized());
        push.subscribe("news");
        push.addConfiguration("uc", "1");
        assertTrue(push.getSubscribedChannels().isEmpty());
        assertNull(push.getConfiguration("uc"));
        assertNull(PreferencesHelper.with(app).getString("subscribed_channels"));
    }
}
