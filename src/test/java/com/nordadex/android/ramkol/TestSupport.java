/*
 * Static helpers shared by the Robolectric tests. Each event helper (broadcast, sensor reading,
 * preference tap) ends with idle(0), so work the app posts to the main looper in response is done
 * before the test checks results. app() and prefs() look up the current Application on every call,
 * since each test gets a new one.
 */
package com.nordadex.android.ramkol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

/** Drives the app the way Android does: broadcasts, sensor readings and time on the main looper. */
final class TestSupport {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Receivers run only when the main looper is idled, which is why idle(0) follows the send.
        idle(0);
    }

    static void phone(String state) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    /**
     * Signals ringing and then off-hook, the order the phone reports when an incoming call is
     * answered.
     */
    static void call() {
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
    }

    static void proximity(float value) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Sends a one-value reading from the default proximity sensor to every listener registered
        // with the sensor manager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value}).build());
        idle(0);
    }

    /** Taps the preference with this key, or with this title, on the settings screen. */
    static void click(PreferenceActivity activity, String keyOrTitle) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Walks the root adapter, which lists the screen's items in order, and taps every match by
        // position. A key or title matching several items taps each one, and no match taps
        // nothing.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
                    || keyOrTitle.equals(String.valueOf(((Preference) item).getTitle())))) {
                // Only the position matters here, so parent, view and id are passed empty.
                screen.onItemClick(null, null, i, 0);
            }
        }
        idle(0);
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then; with 0
        // it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
