/*
 * Exercises CallHandler over the life of a call, using TestSupport helpers to start a call, feed
 * proximity readings, advance the main looper by milliseconds and change phone state. It checks
 * that the speaker follows proximity after the configured delays, that the sensor listener,
 * headset receiver, service and wake lock exist only during the call, and how calibration, the
 * active and silent settings, the initial-speaker fix and the screen wake lock change that
 * behaviour.
 */
package com.nordadex.android.ramkol;

import static com.nordadex.android.ramkol.TestSupport.app;
import static com.nordadex.android.ramkol.TestSupport.audio;
import static com.nordadex.android.ramkol.TestSupport.call;
import static com.nordadex.android.ramkol.TestSupport.idle;
import static com.nordadex.android.ramkol.TestSupport.phone;
import static com.nordadex.android.ramkol.TestSupport.prefs;
import static com.nordadex.android.ramkol.TestSupport.proximity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.nordadex.android.ramkol.utils.CallHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Reads a private WakeLock field of the CallHandler singleton by name, so renaming that field
     * breaks these tests.
     */
    private static PowerManager.WakeLock lock(String name) {
        return ReflectionHelpers.getField(CallHandler.getInstance(), name);
    }

    @Test
    public void speakerFollowsProximityThroughACall() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        AudioManager audio = audio();
        call();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(shadowOf(sensors).hasListener(CallHandler.getInstance()));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        assertEquals(RamkolService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(lock("wakeLock").isHeld());

        // near: off after speaker_off_delay, 1 half second
        proximity(0);
        // Checking at 499 and then 500 ms pins the switch to exactly the delay.
        idle(499);
        assertTrue(audio.isSpeakerphoneOn());
        idle(1);
        assertFalse(audio.isSpeakerphoneOn());

        // far: on after speaker_on_delay, 2 half seconds, at full call volume
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        proximity(5);
        idle(999);
        assertFalse(audio.isSpeakerphoneOn());
        idle(1);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // Going idle must undo every piece of setup checked at call start.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(shadowOf(sensors).hasListener(CallHandler.getInstance()));
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        assertFalse(lock("wakeLock").isHeld());
        assertNotNull(shadowOf(app()).getNextStoppedService());
    }

    @Test
    public void calibrationSetsThresholdAtEightyPercent() {
        // With readings calibrated as 0 and 10, 80 percent of the range is 8: a reading of 7
        // counts as near, 8 as far.
        prefs().edit().putString("proximity_values", "0,10").commit();
        call();
        proximity(7);
        idle(500);
        assertFalse(audio().isSpeakerphoneOn());
        proximity(8);
        idle(1000);
        assertTrue(audio().isSpeakerphoneOn());
    }

    @Test
    public void inactiveOrSilentLeavesSpeakerAlone() {
        // Inactive: a far reading and a full second leave the speaker off.
        prefs().edit().putBoolean("active", false).commit();
        call();
        proximity(5);
        idle(1000);
        assertFalse(audio().isSpeakerphoneOn());
        phone(TelephonyManager.EXTRA_STATE_IDLE);

        prefs().edit().putBoolean("active", true).putBoolean("disable_on_silent", true).commit();
        // Vibrate counts as silent here, so the call starts without the speaker.
        audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        call();
        assertFalse(audio().isSpeakerphoneOn());
    }

    @Test
    public void activeStateIsReadOncePerCall() {
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Switched off after ringing yet the speaker still comes on, showing the flag was read at
        // ringing.
        prefs().edit().putBoolean("active", false).commit();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(audio().isSpeakerphoneOn());
        phone(TelephonyManager.EXTRA_STATE_IDLE);

        // Reset by hand so the next check reflects only the second call, during which the flag
        // reads false.
        audio().setSpeakerphoneOn(false);
        call();
        assertFalse(audio().isSpeakerphoneOn());
    }

    @Test
    public void initialSpeakerWaitsWithFixAndDelaysSkipWithFailedChangeFix() {
        prefs().edit().putBoolean("fix_init_speaker", true).commit();
        call();
        // With the initial fix the speaker is not on straight away but is by 1700 ms.
        assertFalse(audio().isSpeakerphoneOn());
        idle(1700);
        assertTrue(audio().isSpeakerphoneOn());

        prefs().edit().putBoolean("fix_app_fail_to_change_speaker_status", true).commit();
        proximity(0);
        // With the second fix the near reading switches the speaker off at once, without the 500
        // ms wait.
        assertFalse(audio().isSpeakerphoneOn());
    }

    @Test
    public void screenStaysOnWhileSpeakerIsOn() {
        prefs().edit().putString("screen_on", "speaker").commit();
        call();
        // With screen_on set to speaker, the screen lock follows the speaker state.
        assertTrue(lock("wakeLockScreenOn").isHeld());
        proximity(0);
        idle(500);
        assertFalse(lock("wakeLockScreenOn").isHeld());
    }
}
