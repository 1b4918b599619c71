/*
 * Gives static, typed access to the app's default SharedPreferences: key constants, getters with
 * their defaults, setters that commit synchronously, and parsing of values stored as
 * comma-separated strings. upgrade migrates values written by older preference layouts and then
 * stamps version 7. Bluetooth address sets are read as copies, changed, and written back whole.
 * dumpSettings logs the effective settings through the same getters the app uses.
 */
package com.nordadex.android.ramkol.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.utils.Helper;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("CommitPrefEdits")
public class PreferenceHelper {
	/**
	 * Key names as stored in the preferences file; renaming one leaves the values already saved
	 * under the old name unread.
	 */
	public static final String ACTIVE = "active";
	public static final String DISABLE_ON_SILENT = "disable_on_silent";
	public static final String ICON_TYPE = "icon_type";
	public static final String INIT_SPEAKER = "init_speaker";
	public static final String SPEAKER_VOLUME = "speaker_volume";
	public static final String SCREEN_ON = "screen_on";
	public static final String SPEAKER_ON_DELAY = "speaker_on_delay";
	public static final String SPEAKER_OFF_DELAY = "speaker_off_delay";
	public static final String USE_CONTROL_BUTTON = "use_control_button";
	public static final String CONTROL_POSITION = "control_position";
	public static final String CONTROL_TRANSPARENCY = "control_transparency";
	public static final String PROXIMITY_VALUES = "proximity_values";
	public static final String FIX_INIT_SPEAKER = "fix_init_speaker";
	public static final String FIX_SCREEN_ON = "fix_screen_on";
	public static final String FIX_APP_KILLED = "fix_app_killed";
	public static final String FIX_APP_FAIL_TO_CHANGE_SPEAKER_STATUS = "fix_app_fail_to_change_speaker_status";
	public static final String AUTOMATIC_FIX1_ENABLED = "automatic_fix1_enabled";
	public static final String HANDLE_PRESSY = "handle_pressy";
	public static final String BLUETOOTH_HEADSET_ADDRESSES = "bluetooth_headset_addresses";
	public static final String SHOW_DIALOG_ON_STARTUP = "dialog_on_startup";
	public static final String PREFERENCES_VERSION = "preferences_version";
	public static final String MANUAL_BLUETOOTH_CONFIGURATION = "manual_bluetooth_configuration";
	public static final String AUDIO_BLUETOOTH_DEVICES = "audio_bluetooth_devices";
	public static final String AUTOMATIC_ADD_AUDIO_DEVICES = "automatic_add_audio_devices";

	/**
	 * Read once when the class loads, so Helper.getContext() must already return a context by
	 * then; every method shares this instance.
	 */
	private static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Helper.getContext());

	@SuppressLint("CommitPrefEdits")
	public static void upgrade() {
		SharedPreferences.Editor editor;

		int currentVersion = preferences.getInt(PREFERENCES_VERSION, -1);
		if (currentVersion != -1) {
			if (currentVersion < 2) {
				editor = preferences.edit();
				editor.putBoolean(FIX_SCREEN_ON, true);
				editor.commit();
			}

			if (currentVersion < 3) {
				editor = preferences.edit();
				editor.putBoolean(SPEAKER_VOLUME, false);
				editor.commit();
			}

			if (currentVersion < 4) {
				// Screen-on used to be stored as a boolean; convert it to its string form
				boolean isScreenOn = false;
				// Reading a boolean from a key that already holds a string throws, so a failure
				// here keeps false and the setting becomes "disabled".
				try {
					isScreenOn = preferences.getBoolean(SCREEN_ON, false);
				} catch (Exception ignored) {
				}

				editor = preferences.edit();
				// The old boolean is removed and committed before a string is written under the
				// same key; the same editor is then reused for the second commit.
				editor.remove(SCREEN_ON);
				editor.commit();

				if (isScreenOn) {
					editor.putString(SCREEN_ON, "speaker");
				} else {
					editor.putString(SCREEN_ON, "disabled");
				}
				editor.commit();
			}

			if (currentVersion < 5) {
				boolean isFixScreenOn = false;
				try {
					// Rewrites FIX_SCREEN_ON as a boolean; if the stored value is not a boolean
					// the read fails and false is written in its place.
					isFixScreenOn = preferences.getBoolean(FIX_SCREEN_ON, false);
				} catch (Exception ignored) {
				}

				editor = preferences.edit();
				editor.putBoolean(FIX_SCREEN_ON, isFixScreenOn);
				editor.commit();
			}

			if (currentVersion < 6) {
				editor = preferences.edit();
				editor.putString(ICON_TYPE, "legacy");
				editor.commit();
			}

			if (currentVersion < 7) {
				// Legacy single-address keys move into the address set only when a headset was
				// recorded as connected with a known address; otherwise they are left untouched.
				boolean connected = preferences.getBoolean("bluetooth_headset_connected", false);
				String address = preferences.getString("bluetooth_headset_address", null);
				if (connected && (address != null)) {
					editor = preferences.edit();

					Set<String> addresses = new HashSet<>();
					addresses.add(address);
					editor.putStringSet(BLUETOOTH_HEADSET_ADDRESSES, addresses);

					editor.remove("bluetooth_headset_connected");
					editor.remove("bluetooth_headset_address");
					editor.commit();
				}
			}
		}

		setPreferencesVersion(7);
	}

	public static boolean isActive() {
		return preferences.getBoolean(ACTIVE, true);
	}

	public static void setActive(boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(ACTIVE, value);
		editor.commit();
	}

	public static boolean isDisableOnSilent() {
		return preferences.getBoolean(DISABLE_ON_SILENT, false);
	}

	public static IconType getIconType() {
		IconType result;
		try {
			// IconType is looked up by constant name; a stored name that matches no constant falls
			// back to type_b instead of throwing.
			result = IconType.valueOf(preferences.getString(ICON_TYPE, "type_b"));
		} catch (IllegalArgumentException e) {
			Logger.error(e, "Failed to get save icon type");
			result = IconType.type_b;
		}

		return result;
	}

	public static boolean isInitSpeaker() {
		return preferences.getBoolean(INIT_SPEAKER, true);
	}

	public static boolean isSpeakerVolume() {
		return preferences.getBoolean(SPEAKER_VOLUME, true);
	}

	public static String getScreenOn() {
		return preferences.getString(SCREEN_ON, "disabled");
	}

	public static boolean isScreenOnSpeaker() {
		// These are substring checks, so a value containing both "speaker" and "headset" makes
		// both methods true, while the default "disabled" makes both false.
		return getScreenOn().contains("speaker");
	}

	public static boolean isScreenOnHeadset() {
		return getScreenOn().contains("headset");
	}

	public static int getSpeakerOnDelay() {
		return preferences.getInt(SPEAKER_ON_DELAY, 2);
	}

	public static int getSpeakerOffDelay() {
		return preferences.getInt(SPEAKER_OFF_DELAY, 1);
	}

	public static boolean useControlButton() {
		return preferences.getBoolean(USE_CONTROL_BUTTON, true);
	}

	public static void disableControlButton() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(USE_CONTROL_BUTTON, false);
		editor.commit();
	}

	public static float getControlXPosition() {
		// CONTROL_POSITION holds "x,y" as integers scaled by 1/200, so "100,50" gives x 0.5 and y
		// 0.25; a missing or non-numeric part is logged and yields 0.
		String position = preferences.getString(CONTROL_POSITION, "0,0");
		float result = 0;
		if (position != null) {
			try {
				result = Integer.parseInt(position.split(",")[0]) / 200f;
			} catch (Exception e) {
				Logger.error(e, "Failed to parse horizontal control position value: %s", position);
			}
		}
		return result;
	}

	public static float getControlYPosition() {
		String position = preferences.getString(CONTROL_POSITION, "0,0");
		float result = 0;
		if (position != null) {
			try {
				result = Integer.parseInt(position.split(",")[1]) / 200f;
			} catch (Exception e) {
				Logger.error(e, "Failed to parse vertical control position value: %s", position);
			}
		}
		return result;
	}

	public static int getControlTransparency() {
		return preferences.getInt(CONTROL_TRANSPARENCY, 0);
	}

	public static long getProximityMinValue() {
		// PROXIMITY_VALUES holds "min,max", so "0,5" gives 0 and 5 from the two getters; -1 is
		// returned when the key is absent or the part can't be parsed.
		String proximityValues = preferences.getString(PROXIMITY_VALUES, null);
		long result = -1;
		if (proximityValues != null) {
			try {
				result = Long.parseLong(proximityValues.split(",")[0]);
			} catch (Exception e) {
				Logger.error(e, "Failed to parse proximity minimum value: %s", proximityValues);
			}
		}
		return result;
	}

	public static long getProximityMaxValue() {
		String proximityValues = preferences.getString(PROXIMITY_VALUES, null);
		long result = -1;
		if (proximityValues != null) {
			try {
				result = Long.parseLong(proximityValues.split(",")[1]);
			} catch (Exception e) {
				Logger.error(e, "Failed to parse proximity maximum value: %s", proximityValues);
			}
		}
		return result;
	}

	public static boolean isFixInitSpeaker() {
		return preferences.getBoolean(FIX_INIT_SPEAKER, false);
	}

	public static boolean isFixScreenOn() {
		return preferences.getBoolean(FIX_SCREEN_ON, true);
	}

	public static boolean isFixAppKilled() {
		return preferences.getBoolean(FIX_APP_KILLED, false);
	}

	public static boolean isFixAppFailedToChangeSpeakerStatus() {
		return preferences.getBoolean(FIX_APP_FAIL_TO_CHANGE_SPEAKER_STATUS, false);
	}

	public static void triggerFixAppFailedToChangeSpeakerStatus() {
		// AUTOMATIC_FIX1_ENABLED makes this a one-shot switch. The first call turns the fix on,
		// and later calls are ignored even if the fix has since been turned off, because nothing
		// here clears that flag.
		if (!preferences.getBoolean(AUTOMATIC_FIX1_ENABLED, false)) {
			Logger.info("Trigger \"Fix app failed to change speaker status\"");
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(AUTOMATIC_FIX1_ENABLED, true);
			editor.putBoolean(FIX_APP_FAIL_TO_CHANGE_SPEAKER_STATUS, true);
			editor.commit();
		} else {
			Logger.info("Ignore trigger \"Fix app failed to change speaker status\"");
		}
	}

	public static boolean isHandlePressy() {
		return preferences.getBoolean(HANDLE_PRESSY, false);
	}

	public static boolean isManualBluetoothConfiguration() {
		return preferences.getBoolean(MANUAL_BLUETOOTH_CONFIGURATION, false);
	}

	public static boolean isAutomaticAddAudioDevices() {
		return preferences.getBoolean(AUTOMATIC_ADD_AUDIO_DEVICES, true);
	}

	public static Set<String> getAudioBluetoothDevices() {
		// The set returned by getStringSet is copied, since SharedPreferences requires callers not
		// to modify the instance it returns; callers may change this copy freely.
		return new HashSet<>(preferences.getStringSet(AUDIO_BLUETOOTH_DEVICES, new HashSet<String>()));
	}

	public static void addAudioBluetoothDevice(String address) {
		Set<String> set = getAudioBluetoothDevices();
		if (set.add(address)) {
			SharedPreferences.Editor editor = preferences.edit();
			// Writes only when the address was new, removing the old entry and then storing the
			// whole updated set under the key.
			editor.remove(AUDIO_BLUETOOTH_DEVICES);
			editor.putStringSet(AUDIO_BLUETOOTH_DEVICES, set);
			editor.commit();
		}
	}

	public static boolean isBluetoothHeadsetConnected() {
		// Starts from a copy of the connected addresses; in manual mode, only those also listed as
		// audio devices count. With connected {A,B} and audio devices {B} it returns true; with no
		// audio devices it returns false.
		Set<String> connected = getBluetoothHeadsetAddresses();
		if (isManualBluetoothConfiguration()) {
			Set<String> audioDevices = getAudioBluetoothDevices();
			connected.retainAll(audioDevices);
		}
		return !connected.isEmpty();
	}

	public static Set<String> getBluetoothHeadsetAddresses() {
		return new HashSet<>(preferences.getStringSet(BLUETOOTH_HEADSET_ADDRESSES, new HashSet<String>()));
	}

	public static void addBluetoothHeadsetAddress(String value) {
		Set<String> set = getBluetoothHeadsetAddresses();
		if (set.add(value)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(BLUETOOTH_HEADSET_ADDRESSES);
			editor.putStringSet(BLUETOOTH_HEADSET_ADDRESSES, set);
			editor.commit();
		}
	}

	public static void removeBluetoothHeadsetAddress(String value) {
		Set<String> set = getBluetoothHeadsetAddresses();
		if (set.remove(value)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(BLUETOOTH_HEADSET_ADDRESSES);
			editor.putStringSet(BLUETOOTH_HEADSET_ADDRESSES, set);
			editor.commit();
		}
	}

	/**
	 * Removes the key entirely, so later reads see an empty set and isBluetoothHeadsetConnected
	 * returns false.
	 */
	public static void resetBluetoothHeadsetAddress() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(BLUETOOTH_HEADSET_ADDRESSES);
		editor.commit();
	}

	public static void setShowDialogOnStartup(boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(SHOW_DIALOG_ON_STARTUP, value);
		editor.commit();
	}

	public static boolean isShowDialogOnStartup() {
		return preferences.getBoolean(SHOW_DIALOG_ON_STARTUP, true);
	}

	public static void setPreferencesVersion(int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREFERENCES_VERSION, value);
		editor.commit();
	}

	public static void dumpSettings() {
		// Each getter applies its own default and parse fallback, so the dump shows effective
		// values rather than raw stored ones.
		StringBuilder log = new StringBuilder("Startup settings:\n");
		log.append("\tActive=").append(isActive());
		log.append("\n\tInit speaker=").append(isInitSpeaker());
		log.append("\n\tDisable on silent=").append(isDisableOnSilent());
		log.append("\n\tIcon=").append(getIconType());
		log.append("\n\tSpeaker volume=").append(isSpeakerVolume());
		log.append("\n\tScreen on=").append(getScreenOn());
		log.append("\n\tSpeaker on delay=").append(getSpeakerOnDelay());
		log.append("\n\tSpeaker off delay=").append(getSpeakerOffDelay());
		log.append("\n\tUse control button=").append(useControlButton());
		log.append("\n\tControl position=(").append(getControlXPosition()).append(',').append(getControlYPosition())
				.append(')');
		log.append("\n\tControl transparency=").append(getControlTransparency());
		log.append("\n\tProximity values=(").append(getProximityMinValue()).append(',').append(getProximityMaxValue())
				.append(')');
		log.append("\n\tFix init speaker=").append(isFixInitSpeaker());
		log.append("\n\tFix screen on=").append(isFixScreenOn());
		log.append("\n\tFix app killed by Android=").append(isFixAppKilled());
		log.append("\n\tFix app failed to change speaker status=").append(isFixAppFailedToChangeSpeakerStatus());
		log.append("\n\tHandle Pressy=").append(isHandlePressy());
		log.append("\n\tManual bluetooth configuration=").append(isManualBluetoothConfiguration());
		log.append("\n\tAutomatic add audio devices=").append(isAutomaticAddAudioDevices());
		log.append("\n\tAudio bluetooth devices=").append(getSetAsString(getAudioBluetoothDevices()));
		log.append("\n\tBluetooth headset connected=").append(isBluetoothHeadsetConnected());
		log.append("\n\tBluetooth headset addresses=").append(getSetAsString(getBluetoothHeadsetAddresses()));
		log.append("\n\tAutomatic fix1 enabled=").append(preferences.getBoolean(AUTOMATIC_FIX1_ENABLED, false));

		Logger.info(log.toString());
	}

	private static String getSetAsString(Set<String> set) {
		StringBuilder result = new StringBuilder();
		for (String str : set) {
			result.append(",").append(str);
		}
		// Each element gets a leading comma and the first comma is then dropped, so {"a","b"}
		// gives "a,b" in the set's iteration order; an empty set gives "".
		return result.length() > 0 ? result.toString().substring(1) : "";
	}
}
