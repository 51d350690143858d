/*
 * Checks NotificationChannelConfigParser.parse against the R.xml.channel_config resource,
 * including its empty result for resources it cannot read. It also checks that PreferencesHelper
 * reads malformed or missing stored JSON as empty collections.
 */
package com.pelrivo.breakingpush.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.pelrivo.breakingpush.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelConfigParserTest {

    @Test
    public void readsTheChannelsWithResolvedNamesAndNeverFails() {
        Context context = RuntimeEnvironment.getApplication();
        // The channels come back in the order of the XML file: push_default first, then silent.
        List<NotificationChannel> channels = NotificationChannelConfigParser.parse(context, R.xml.channel_config);
        assertEquals(2, channels.size());
        android.app.NotificationChannel push = channels.get(0).getAndroidNotificationChannel();
        assertEquals("push_default", push.getId());
        // The channel name is resolved from a string resource reference, not taken as literal
        // text.
        assertEquals(context.getString(R.string.push_channel_default_name), push.getName());
        assertEquals("Push-Nachrichten", push.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, push.getImportance());
        assertTrue(push.canShowBadge());
        android.app.NotificationChannel silent = channels.get(1).getAndroidNotificationChannel();
        assertEquals(NotificationManager.IMPORTANCE_LOW, silent.getImportance());
        assertFalse(silent.canShowBadge());

        // A zero resource id, and a string resource that is not XML, both give an empty list
        // instead of throwing.
        assertTrue(NotificationChannelConfigParser.parse(context, 0).isEmpty());
        assertTrue(NotificationChannelConfigParser.parse(context, R.string.push_console_url).isEmpty());
    }

    @Test
    public void unreadableStoredValuesReadAsEmpty() {
        PreferencesHelper preferences = PreferencesHelper.with(RuntimeEnvironment.getApplication());
        // A JSON object and a JSON array, each cut off before it ends.
        preferences.putString("configuration", "{broken");
        preferences.putString("subscribed_channels", "[\"a\"");
        assertTrue(preferences.getStringMap("configuration").isEmpty());
        assertTrue(preferences.getListString("subscribed_channels").isEmpty());
        // A key that was never stored reads as empty as well.
        assertTrue(preferences.getListInt("absent").isEmpty());
    }
}
