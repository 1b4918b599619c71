/*
 * Tests the settings screen of the main activity: the defaults written at start, and what the
 * seek-bar, position, icon, proximity and Bluetooth dialogs save. Each test opens a fresh activity
 * with the startup dialog switched off, then taps a preference by key through TestSupport.click.
 * The dialog that tap showed is read back as the latest dialog. ok() presses the positive button
 * and runs the main looper, so any posted save is done before preferences are read.
 */
package com.nordadex.android.ramkol;

import static com.nordadex.android.ramkol.TestSupport.app;
import static com.nordadex.android.ramkol.TestSupport.click;
import static com.nordadex.android.ramkol.TestSupport.idle;
import static com.nordadex.android.ramkol.TestSupport.prefs;
import static com.nordadex.android.ramkol.TestSupport.proximity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    @Before
    public void openSettings() {
        prefs().edit().putBoolean("dialog_on_startup", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The cast assumes the tap opened an AlertDialog; if the tap showed nothing new, the previous
     * latest dialog comes back.
     */
    private AlertDialog open(String key) {
        click(activity, key);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Throws if the id is missing from the dialog or is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks already due on the main looper without moving its clock.
        idle(0);
    }

    @Test
    public void everySettingHasTheCodesDefault() {
        // Each default is read with the opposite fallback, so a missing key fails: keys expected
        // true are read with false, and keys expected false are read with true.
        for (String key : new String[]{"active", "init_speaker", "speaker_volume", "use_control_button", "fix_screen_on",
                "automatic_add_audio_devices"}) {
            assertTrue(key, prefs().getBoolean(key, false));
        }
        for (String key : new String[]{"disable_on_silent", "fix_init_speaker", "fix_app_killed",
                "fix_app_fail_to_change_speaker_status", "handle_pressy", "manual_bluetooth_configuration"}) {
            assertFalse(key, prefs().getBoolean(key, true));
        }
        assertEquals("type_b", prefs().getString("icon_type", null));
        assertEquals("disabled", prefs().getString("screen_on", null));
        // Ints are read with -1 as the fallback, a value none of these defaults take.
        assertEquals(2, prefs().getInt("speaker_on_delay", -1));
        assertEquals(1, prefs().getInt("speaker_off_delay", -1));
        assertEquals(0, prefs().getInt("control_transparency", -1));
        // These three keys are checked only for a preference on the screen, not for a stored
        // value.
        for (String key : new String[]{"control_position", "proximity_values", "audio_bluetooth_devices"}) {
            assertTrue(key, activity.findPreference(key) != null);
        }
    }

    @Test
    public void seekBarPreferencesSaveHalfSecondsAndTransparency() {
        AlertDialog delay = open("speaker_on_delay");
        // The delay is kept in half-second steps. The stored default 2 shows as 1.0s, and the bar
        // spans 0s to 5s, that is 0 to 10 steps. Progress 7 shows as 3.5s and is saved as 7.
        assertEquals("1.0s", text(delay, R.id.current_value));
        assertEquals("0s", text(delay, R.id.min_value));
        assertEquals("5s", text(delay, R.id.max_value));
        ((SeekBar) delay.findViewById(R.id.seek_bar)).setProgress(7);
        assertEquals("3.5s", text(delay, R.id.current_value));
        ok(delay);
        assertEquals(7, prefs().getInt("speaker_on_delay", -1));

        AlertDialog transparency = open("control_transparency");
        ((SeekBar) transparency.findViewById(R.id.seek_bar)).setProgress(40);
        assertEquals("40", text(transparency, R.id.current_value));
        // Moving the transparency bar opens a second dialog, a preview holding the control's
        // R.id.active view, next to the settings dialog.
        Dialog preview = ShadowDialog.getLatestDialog();
        assertNotSame(transparency, preview);
        assertTrue(preview.isShowing());
        assertTrue(preview.findViewById(R.id.active) != null);
        ok(transparency);
        assertEquals(40, prefs().getInt("control_transparency", -1));
        // The preview is expected to be dismissed once three seconds of main-looper time have
        // passed after the save.
        idle(3000);
        assertFalse(preview.isShowing());
    }

    @Test
    public void positionIsSavedOnOkOnly() {
        // A stored position of "bad" does not parse, so the horizontal bar opens at 0.
        prefs().edit().putString("control_position", "bad").commit();
        AlertDialog position = open("control_position");
        SeekBar horizontal = position.findViewById(R.id.seek_bar_horizontal);
        SeekBar vertical = position.findViewById(R.id.seek_bar_vertical);
        assertEquals(0, horizontal.getProgress());
        horizontal.setProgress(100);
        vertical.setProgress(50);
        // Cancel must leave the stored value as it was, even after both bars moved.
        position.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("bad", prefs().getString("control_position", null));

        position = open("control_position");
        ((SeekBar) position.findViewById(R.id.seek_bar_horizontal)).setProgress(100);
        ((SeekBar) position.findViewById(R.id.seek_bar_vertical)).setProgress(50);
        ok(position);
        // Saved as the horizontal and vertical progress joined by a comma.
        assertEquals("100,50", prefs().getString("control_position", null));
    }

    @Test
    public void iconTypeChooserListsEachTypeAndSavesThePick() {
        ListView rows = open("icon_type").getListView();
        // Three icon types are listed; row 1 shows Type A with its author and its on icon, whose
        // resource is read through the drawable's shadow.
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Type A", ((TextView) row.findViewById(R.id.displayText)).getText().toString());
        assertEquals("Ramkol team", ((TextView) row.findViewById(R.id.author)).getText().toString());
        assertEquals(R.drawable.ic_type_a_on,
                shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        // Picking row 1 stores that type's key once the looper has run.
        shadowOf(rows).performItemClick(1);
        idle(0);
        assertEquals("type_a", prefs().getString("icon_type", null));
    }

    @Test
    public void proximityTunerSavesRangeOfSixReadings() {
        Dialog tuner = open("proximity_values");
        // After six readings the tuner is expected to close and store the lowest and highest as
        // "min,max". For 3, 0, 5, 1.5, 4, 2 that is 0 and 5.
        for (float value : new float[]{3, 0, 5, 1.5f, 4, 2}) {
            proximity(value);
        }
        assertFalse(tuner.isShowing());
        assertEquals("0,5", prefs().getString("proximity_values", null));
        assertEquals(app().getString(R.string.msg_proximity_sensor_calibrated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proximityTunerWithoutSensorShowsMessage() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Removing the sensor before building a new activity leaves the tuner with no proximity
        // sensor, so it shows a message instead.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open("proximity_values");
        assertEquals(app().getString(R.string.msg_no_proximity_sensor), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualBluetoothOpensPairedDevicesSortedByName() {
        BluetoothDevice zed = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0A");
        shadowOf(zed).setName("Zed");
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0B");
        shadowOf(car).setName("Car");
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0C");
        // Bonded devices are given out of name order, and one of them has no name.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(zed, unnamed, car)));

        click(activity, "manual_bluetooth_configuration");
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = devices.getListView();
        // Three rows, with the named devices sorted by name in rows 0 and 1, each shown as name
        // and bracketed address; the unnamed device's row is not checked.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Car [00:00:00:00:00:0B]", list.getAdapter().getItem(0).toString());
        assertEquals("Zed [00:00:00:00:00:0A]", list.getAdapter().getItem(1).toString());
        // Ticking row 0 and pressing OK saves only that device's address, as a one-element set.
        shadowOf(list).performItemClick(0);
        ok(devices);
        assertEquals(new HashSet<>(Arrays.asList("00:00:00:00:00:0B")), prefs().getStringSet("audio_bluetooth_devices", null));

        // The second tap unticks manual configuration, so no new dialog appears and the latest is
        // still the device list.
        click(activity, "manual_bluetooth_configuration");
        assertSame("unticking opens nothing", devices, ShadowDialog.getLatestDialog());
    }
}
