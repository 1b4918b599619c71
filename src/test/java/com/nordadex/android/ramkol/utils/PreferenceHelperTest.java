/*
 * Tests how PreferenceHelper migrates stored settings from older versions, and how its getters
 * fall back on stored values they cannot use. Each test writes raw values into the default shared
 * preferences, the store PreferenceHelper reads, and then calls upgrade() or a getter.
 */
package com.nordadex.android.ramkol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void upgradeFromVersionOneRunsEveryStep() {
        // Starting from version 1 runs every step up to 7. A true screen_on becomes "speaker",
        // fix_screen_on turns on, speaker_volume turns off and the icon type becomes legacy. The
        // single headset address moves into a set under a new key, and the old key is removed.
        prefs.edit().clear().putInt("preferences_version", 1).putBoolean("fix_screen_on", false)
                .putBoolean("screen_on", true).putBoolean("bluetooth_headset_connected", true)
                .putString("bluetooth_headset_address", "00:11:22:33:44:55").commit();
        PreferenceHelper.upgrade();
        assertTrue(prefs.getBoolean("fix_screen_on", false));
        assertFalse(prefs.getBoolean("speaker_volume", true));
        assertEquals("speaker", prefs.getString("screen_on", null));
        assertEquals("legacy", prefs.getString("icon_type", null));
        assertEquals(Collections.singleton("00:11:22:33:44:55"), prefs.getStringSet("bluetooth_headset_addresses", null));
        assertFalse(prefs.contains("bluetooth_headset_address"));
        assertEquals(7, prefs.getInt("preferences_version", -1));

        // From version 3, a screen_on already stored as a string is replaced with "disabled".
        prefs.edit().putInt("preferences_version", 3).putString("screen_on", "headset").commit();
        PreferenceHelper.upgrade();
        assertEquals("a string screen_on reads as off", "disabled", prefs.getString("screen_on", null));
    }

    @Test
    public void freshInstallOnlySetsTheVersion() {
        // With nothing stored, upgrade writes the version and no other key.
        prefs.edit().clear().commit();
        PreferenceHelper.upgrade();
        assertEquals(Collections.singleton("preferences_version"), prefs.getAll().keySet());
    }

    @Test
    public void badStoredValuesFallBack() {
        // "100" has no comma, so x falls back to 0.5 and y to 0. A single proximity value "5"
        // gives min 5 and max -1, and an unknown icon name gives type_b.
        prefs.edit().putString("control_position", "100").putString("proximity_values", "5").commit();
        assertEquals(0.5f, PreferenceHelper.getControlXPosition(), 0);
        assertEquals(0f, PreferenceHelper.getControlYPosition(), 0);
        assertEquals(5, PreferenceHelper.getProximityMinValue());
        assertEquals(-1, PreferenceHelper.getProximityMaxValue());
        prefs.edit().putString("icon_type", "gone").commit();
        assertEquals(IconType.type_b, PreferenceHelper.getIconType());
    }
}
