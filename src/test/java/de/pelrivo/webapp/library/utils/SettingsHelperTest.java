/*
 * Checks a list kept in one string setting. add returns whether it changed the list, so adding an
 * entry twice returns false the second time. The stored string puts '#' before and after each
 * entry.
 */
package de.pelrivo.webapp.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    @Test
    public void listSettingAddsOnceAndRemoves() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(SettingsHelper.add(context, "channels", "news"));
        assertFalse(SettingsHelper.add(context, "channels", "news"));
        assertTrue(SettingsHelper.add(context, "channels", "sport"));
        // Entries are kept in the order they were added, and each is framed by '#'.
        assertEquals("#news#sport#", SettingsHelper.getString(context, "channels"));
        assertTrue(SettingsHelper.add(context, "channels", "goodnews"));
        // Removing "news" keeps "goodnews", so entries match only as whole items between '#'
        // signs, not as substrings.
        assertTrue(SettingsHelper.remove(context, "channels", "news"));
        assertFalse(SettingsHelper.contains(context, "channels", "news"));
        assertEquals("#sport#goodnews#", SettingsHelper.getString(context, "channels"));
    }
}
