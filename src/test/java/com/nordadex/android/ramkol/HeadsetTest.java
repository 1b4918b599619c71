/*
 * Exercises wired and Bluetooth headset handling. Plug broadcasts suspend and restore the speaker;
 * ACL connect and disconnect broadcasts maintain PreferenceHelper's set of connected headset
 * addresses, which suspends proximity switching while non-empty; bond broadcasts add devices to
 * the audio device list only in manual mode with automatic add on; boot clears the stored
 * addresses. The helpers build shadow devices with a given class and wrap each event in a
 * broadcast.
 */
package com.nordadex.android.ramkol;

import static com.nordadex.android.ramkol.TestSupport.audio;
import static com.nordadex.android.ramkol.TestSupport.broadcast;
import static com.nordadex.android.ramkol.TestSupport.call;
import static com.nordadex.android.ramkol.TestSupport.idle;
import static com.nordadex.android.ramkol.TestSupport.prefs;
import static com.nordadex.android.ramkol.TestSupport.proximity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.nordadex.android.ramkol.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {
    private static final int HEADSET_CLASS = 0x240404; // audio service, audio/video major class
    /**
     * Used as a class that must not count as a headset unless listed manually.
     */
    private static final int PHONE_CLASS = 0x5a020c;
    private static final int AUDIO_KEYBOARD_CLASS = 0x200540; // audio service, peripheral major class

    private static BluetoothDevice device(String address, int bluetoothClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // Named after the address so devices can be told apart.
        shadowOf(device).setName("Device " + address);
        shadowOf(device).setBluetoothClass(new BluetoothClass(bluetoothClass));
        return device;
    }

    private static void plug(int state) {
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private static void acl(String action, BluetoothDevice device) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private static void bond(BluetoothDevice device, int state) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    /**
     * A HashSet makes comparison with PreferenceHelper's sets order-free.
     */
    private static Set<String> set(String... values) {
        Set<String> set = new HashSet<>();
        Collections.addAll(set, values);
        return set;
    }

    @Test
    public void headsetsSuspendAndRestoreTheSpeaker() {
        call();
        // Plugging in turns the speaker off; unplugging restores it.
        plug(1);
        assertFalse(audio().isSpeakerphoneOn());
        plug(0);
        assertTrue(audio().isSpeakerphoneOn());

        BluetoothDevice headset = device("00:11:22:33:44:55", HEADSET_CLASS);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        assertEquals(set("00:11:22:33:44:55"), PreferenceHelper.getBluetoothHeadsetAddresses());
        proximity(0);
        idle(500);
        // A near reading would switch the speaker off by 500 ms, but the connected headset
        // suspends that.
        assertTrue("suspended while the headset is on", audio().isSpeakerphoneOn());
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertEquals(set(), PreferenceHelper.getBluetoothHeadsetAddresses());
        // On disconnect the speaker jumps to the pending near state at once.
        assertFalse("restored to what proximity asks", audio().isSpeakerphoneOn());

        prefs().edit().putBoolean("manual_bluetooth_configuration", true).commit();
        // Manual mode with automatic add left at its default records the bonded headset.
        bond(headset, BluetoothDevice.BOND_BONDED);
        assertEquals(set("00:11:22:33:44:55"), PreferenceHelper.getAudioBluetoothDevices());

        PreferenceHelper.addBluetoothHeadsetAddress("00:11:22:33:44:55");
        // Boot empties any stored headset address.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(set(), PreferenceHelper.getBluetoothHeadsetAddresses());
    }

    @Test
    public void pressyModeIgnoresWiredPlug() {
        prefs().edit().putBoolean("handle_pressy", true).commit();
        call();
        plug(1);
        // With handle_pressy on, a wired plug leaves the speaker alone.
        assertTrue(audio().isSpeakerphoneOn());
    }

    @Test
    public void onlyAudioDevicesCountAsHeadsets() {
        call();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:00:00:00:00:01", PHONE_CLASS));
        // In automatic mode the class decides: neither of these counts as a headset.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:00:00:00:00:04", AUDIO_KEYBOARD_CLASS));
        assertEquals(set(), PreferenceHelper.getBluetoothHeadsetAddresses());

        // In manual mode the configured list decides, so even a phone-class device counts once
        // listed.
        prefs().edit().putBoolean("manual_bluetooth_configuration", true)
                .putStringSet("audio_bluetooth_devices", set("00:00:00:00:00:02", "00:00:00:00:00:03")).commit();
        BluetoothDevice listedPhone = device("00:00:00:00:00:02", PHONE_CLASS);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, listedPhone);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:00:00:00:00:03", HEADSET_CLASS));
        assertEquals(set("00:00:00:00:00:02", "00:00:00:00:00:03"), PreferenceHelper.getBluetoothHeadsetAddresses());

        // one of two headsets leaves: the speaker stays suspended
        proximity(0);
        idle(500);
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, listedPhone);
        // The near reading would otherwise have turned the speaker off.
        assertTrue(audio().isSpeakerphoneOn());
    }

    @Test
    public void bondAddsAudioDevicesOnlyInManualModeWithAutomaticAdd() {
        BluetoothDevice headset = device("00:11:22:33:44:66", HEADSET_CLASS);
        // Four events, each ignored: automatic mode, automatic add off, bonding not yet bonded,
        // and a non-audio class.
        bond(headset, BluetoothDevice.BOND_BONDED);
        prefs().edit().putBoolean("manual_bluetooth_configuration", true).putBoolean("automatic_add_audio_devices", false).commit();
        bond(headset, BluetoothDevice.BOND_BONDED);
        prefs().edit().putBoolean("automatic_add_audio_devices", true).commit();
        bond(headset, BluetoothDevice.BOND_BONDING);
        bond(device("00:11:22:33:44:77", PHONE_CLASS), BluetoothDevice.BOND_BONDED);
        assertEquals(set(), PreferenceHelper.getAudioBluetoothDevices());
    }
}
