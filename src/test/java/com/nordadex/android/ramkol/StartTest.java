/*
 * Checks that the app starts through its own Application subclass. The start writes the app
 * version to a log file in app storage and brings stored preferences to version 7. The main
 * activity then lists the settings, using the custom preference types for the icon type and the
 * Bluetooth devices.
 */
package com.nordadex.android.ramkol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.nordadex.android.ramkol.ui.preference.BluetoothDevicePreference;
import com.nordadex.android.ramkol.ui.preference.IconTypePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndShowsSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RamkolApplication);
        // The log text is also the assertion message, so a failure prints what was logged.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "log/logger.txt").toPath()), "UTF-8");
        assertTrue(log, log.contains("Application version: 6.0(40)"));
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("preferences_version", -1));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findPreference("icon_type") instanceof IconTypePreference);
        assertTrue(activity.findPreference("audio_bluetooth_devices") instanceof BluetoothDevicePreference);
        // The activity's list uses the preference screen's root adapter, so the listed items are
        // the settings themselves.
        assertEquals(activity.getPreferenceScreen().getRootAdapter(), activity.getListView().getAdapter());
    }
}
