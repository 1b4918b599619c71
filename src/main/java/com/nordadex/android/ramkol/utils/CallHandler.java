/*
 * Keeps one process-wide controller that switches the speakerphone during phone calls, using the
 * proximity sensor, wired and Bluetooth headset events, and a floating toggle button. Call events
 * drive the flow: callRing and callStarted read the per-call enable state, show the control dialog
 * and register the headset receiver and sensor listener, and callEnded undoes all of this and
 * releases the wake locks. Sensor, headset and button events update needSpeaker or the headset
 * flags and then call setSpeakerStatus. setSpeakerStatus applies the change at once or through a
 * Handler-posted task. Each state change is also pushed to RamkolService as intent extras.
 */
package com.nordadex.android.ramkol.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.R;
import com.nordadex.android.ramkol.RamkolReceiver;
import com.nordadex.android.ramkol.RamkolService;
import com.nordadex.android.utils.Helper;

public class CallHandler implements SensorEventListener {

    @SuppressLint("StaticFieldLeak")
    private static CallHandler instance = new CallHandler();

    /**
     * Guards the call-only paths: setSpeakerStatus, headset handling and updateControlStatus do
     * nothing unless callStarted has set this and callEnded has not yet cleared it.
     */
    private boolean isInCall = false;
    /**
     * Desired speaker state: set from preferences at call start, from each proximity reading and
     * from the toggle button.
     */
    private boolean needSpeaker = false;
    private boolean hasWiredHeadset = false;
    private boolean hasBluetoothHeadset = false;
    /**
     * Maximum voice-call stream volume, read at call start and applied when the speaker goes on
     * with the speaker-volume preference set.
     */
    private int speakerMaxValue;
    /**
     * Proximity threshold: readings at or above it turn the speaker on. It stays 0.0f if it is
     * never initialised.
     */
    private float proximitySpeakerOnMinValue = 0.0f;
    /**
     * Makes initCurrentCallActive run once per call even though both callRing and callStarted call
     * it; callEnded resets it.
     */
    private boolean currentCallActiveInit = false;
    private boolean currentCallActive = false;
    private boolean isIncomingCall = false;

    private Dialog callControlDialog = null;
    private ToggleButton controlButton = null;
    private Handler callHandler = null;
    private RamkolReceiver receiver = null;
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager.WakeLock wakeLockScreenOn = null;
    private AudioManager audioManager = null;
    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;
    /**
     * Single reusable Runnable, so removeCallbacks in setSpeakerStatus can cancel any pending
     * delayed change before a new one is scheduled.
     */
    private ChangeSpeakerStatusTask changeSpeakerStatusTask = null;

    public static CallHandler getInstance() {
        return instance;
    }

    private CallHandler() {

        Logger.info("Create CallHandler");
        PowerManager powerManager = (PowerManager)Helper.getContext().getSystemService(Context.POWER_SERVICE);
        // This lock is held for the whole call only when the fix-screen-on preference is set, and
        // it is released in callEnded.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Ramkol:");
        // Screen-dim lock that also wakes the device, held only while the screen-on preferences
        // apply to the current speaker or headset state.
        wakeLockScreenOn = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "Ramkol:");
        callHandler = new Handler();
        receiver = new RamkolReceiver();
        audioManager = (AudioManager)Helper.getContext().getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager)Helper.getContext().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor == null) {
            Logger.error("Fail to get proximity sensor.");
            Helper.showMessage(Helper.getContext().getResources().getString(R.string.msg_no_proximity_sensor_in_call));
        }

        // A missing proximity sensor is only reported; the object is still built, and
        // initSpeakerOnMinValue checks for the null sensor.
        changeSpeakerStatusTask = new ChangeSpeakerStatusTask();
    }

    public void callRing() {

        // Set before callStarted runs so that it can choose the longer or shorter initial-speaker
        // delay; callEnded clears it.
        isIncomingCall = true;
        initCurrentCallActive();
        startCallControl();
    }

    public void callStarted() {

        Logger.info("call started: Audio manager mode=%d", audioManager.getMode());

        // Ignores repeated start events while a call is already in progress, so receivers and the
        // sensor listener are registered only once per call.
        if (!isInCall) {

            speakerMaxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            PreferenceHelper.dumpSettings();
            Logger.info("Max volume=(%d, %d)", audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    speakerMaxValue);

            if (PreferenceHelper.isFixScreenOn()) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                    Logger.info("wakeLock.acquire(): %s", wakeLock.isHeld());
                }
            }

            // The threshold must be ready before registerCallbacks starts delivering sensor
            // events.
            initSpeakerOnMinValue();
            isInCall = true;
            needSpeaker = PreferenceHelper.isInitSpeaker();
            hasBluetoothHeadset = PreferenceHelper.isBluetoothHeadsetConnected();
            // Wired state is only learned from later HEADSET_PLUG broadcasts, while Bluetooth
            // comes from a stored preference.
            hasWiredHeadset = false;
            initCurrentCallActive();
            startCallControl();
            updateControlStatus();

            Logger.info("Call start with speaker set to: %s,%s,%s", needSpeaker,
                    hasBluetoothHeadset, hasWiredHeadset);

            registerCallbacks();

            Logger.info("Running first speaker update: %s", needSpeaker);
            Logger.info("Audio manager: %d\n\tNORMAL=%d\n\tRINGTONE=%d\n\tIN_CALL=%d",
                    audioManager.getMode(), AudioManager.MODE_NORMAL, AudioManager.MODE_RINGTONE,
                    AudioManager.MODE_IN_CALL);

            // With this preference the first update is deferred by 1700 ms for incoming calls or
            // 2200 ms for outgoing ones.
            if (PreferenceHelper.isFixInitSpeaker()) {

                int delay;

                if (isIncomingCall) {
                    delay = 1700;
                } else {
                    delay = 2200;
                }

                Logger.info("Fix initial status delay (incoming=%s): %d", isIncomingCall, delay);
                callHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Logger.info("Update speaker delayed");
                        Logger.info("Update inverted speaker");
                        // Applies the opposite of needSpeaker first, so the call that follows sets
                        // the correct value as a real change of state.
                        setSpeakerStatus(true, true, false);
                        Logger.info("Update inverted speaker - Correct value");
                        setSpeakerStatus(true, false, false);

                    }
                }, delay);

            } else {

                Logger.info("Update speaker immediate");
                setSpeakerStatus(true, false, false);

            }
        }
    }

    public void callEnded() {

        // Cleanup only runs for a started call. The flags below are reset in every case, so a ring
        // that was never answered still clears the incoming flag and hides the control.
        if (isInCall) {

            isInCall = false;
            hasBluetoothHeadset = false;
            hasWiredHeadset = false;
            removeCallbacks();

            if (wakeLock.isHeld()) {
                wakeLock.release();
                Logger.info("wakeLock.release(): %s", wakeLock.isHeld());
            }

            if (wakeLockScreenOn.isHeld()) {
                wakeLockScreenOn.release();
                Logger.info("wakeLockScreenOn.release(): %s", wakeLockScreenOn.isHeld());
            }
        }

        isIncomingCall = false;
        currentCallActiveInit = false;
        stopCallControl();
    }

    public void onBootComplete() {

        Logger.info("Clear bluetooth headset flag");
        PreferenceHelper.resetBluetoothHeadsetAddress();
    }
    /**
     * Handles a plug change only during a call, and only acts when "any headset present" flips.
     * Example: needSpeaker true, speaker on, wired headset plugged. force becomes true and
     * inverted becomes true, so the speaker is turned off. When the headset is unplugged again,
     * inverted is false and the speaker returns to needSpeaker.
     */
    public void onHeadsetStatusChanged(boolean isWired, boolean isPlugged) {

        Logger.info("onHeadsetStatusChanged (%s, %s, %s, %s, %s)", isInCall, hasWiredHeadset,
                hasBluetoothHeadset, isWired, isPlugged);
        if (isInCall) {

            boolean hadHeadset = hasWiredHeadset || hasBluetoothHeadset;

            if (isWired) {
                hasWiredHeadset = isPlugged;
            } else {
                hasBluetoothHeadset = isPlugged;
            }

            if (hadHeadset != (hasWiredHeadset || hasBluetoothHeadset)) {
                Logger.info("Headset Status changed: %s", hasWiredHeadset || hasBluetoothHeadset);
                // Inverts only when a headset has just appeared. Because of the headset check in
                // setSpeakerStatus, that change is applied only with force, which means a wired
                // headset while the speaker was on.
                boolean invertedSpeaker = !hadHeadset;
                boolean forceSpeaker = hasWiredHeadset && audioManager.isSpeakerphoneOn();
                setSpeakerStatus(true, invertedSpeaker, forceSpeaker);
                updateControlStatus();
            } else {
                Logger.info("Headset status did not changed!");
            }
        }
    }

    /**
     * The button shows checked only when control is enabled and no headset is present, which
     * mirrors the condition setSpeakerStatus requires.
     */
    private void updateControlStatus() {

        if (isInCall) {
            if (controlButton != null) {
                boolean isChecked = currentCallActive && !hasBluetoothHeadset && !hasWiredHeadset;
                Logger.info("updateControlStatus - Update control button: %s", isChecked);
                controlButton.setChecked(isChecked);
            }
            updateService();
        }
    }

    public void notificationEvent(boolean isEnabled){
        callActiveChanged(isEnabled);
    }

    /**
     * immediate applies needSpeaker now, while false schedules it after a preference delay.
     * inversed applies the opposite value. force ignores connected headsets. Pending delayed
     * changes are cancelled first, so only the latest request takes effect.
     */
    private void setSpeakerStatus(boolean immediate, boolean inversed, boolean force) {

        if (isInCall) {

            callHandler.removeCallbacks(changeSpeakerStatusTask);
            Logger.info("request to change speaker status to '%s', headset status is (%s,%s) " +
                            "force is (%s) when current call active is '%s'", needSpeaker, hasBluetoothHeadset,
                    hasWiredHeadset, force, currentCallActive);

            if (currentCallActive && (!hasBluetoothHeadset && !hasWiredHeadset || force)) {

                if (immediate) {

                    Logger.info("Changing speaker status");
                    Logger.info("Speaker status change: setSpeakerStatus: %s", needSpeaker);
                    Logger.info("Audio manager mode=%d", audioManager.getMode());

                    boolean speakerEnabled = needSpeaker;

                    if (inversed) {

                        Logger.info("Invert speaker status");
                        speakerEnabled = !speakerEnabled;
                    }

                    boolean previousStatus = audioManager.isSpeakerphoneOn();
                    audioManager.setSpeakerphoneOn(speakerEnabled);
                    Logger.info("Speaker status changed (%s): %s --> %s", audioManager.isSpeakerphoneOn(),
                            previousStatus, speakerEnabled);

                    // A mismatch after the set call records a persistent flag. From then on the
                    // delayed path always runs synchronously.
                    if (speakerEnabled != audioManager.isSpeakerphoneOn()) {
                        Logger.error("Failed to change speaker status!!!");
                        PreferenceHelper.triggerFixAppFailedToChangeSpeakerStatus();
                    }

                    Logger.info("Keep screen on: %s && %s || (%s || %s) && %s", speakerEnabled,
                            PreferenceHelper.isScreenOnSpeaker(), hasBluetoothHeadset, hasWiredHeadset,
                            PreferenceHelper.isScreenOnHeadset());
                    // Keeps the screen on when the speaker is enabled with its preference set, or
                    // a headset is present with the headset preference set; otherwise the lock is
                    // dropped.
                    if (speakerEnabled && PreferenceHelper.isScreenOnSpeaker() ||
                            (hasBluetoothHeadset || hasWiredHeadset) && PreferenceHelper.isScreenOnHeadset()) {
                        Logger.info("screen on acquire");
                        if (!wakeLockScreenOn.isHeld()) {
                            wakeLockScreenOn.acquire();
                            Logger.info("wakeLockScreenOn.acquire(): %s", wakeLockScreenOn.isHeld());
                        }
                    } else {
                        Logger.info("screen on release");
                        if (wakeLockScreenOn.isHeld()) {
                            wakeLockScreenOn.release();
                            Logger.info("wakeLockScreenOn.release(): %s", wakeLockScreenOn.isHeld());
                        }
                    }

                    if (speakerEnabled && PreferenceHelper.isSpeakerVolume()) {
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, speakerMaxValue, 0);
                    }

                } else {

                    Logger.info("Delayed speaker status change");

                    long delay;
                    if (needSpeaker) {
                        delay = PreferenceHelper.getSpeakerOnDelay();
                    } else {
                        delay = PreferenceHelper.getSpeakerOffDelay();
                    }

                    if (delay != 0 &&
                            !PreferenceHelper.isFixAppFailedToChangeSpeakerStatus()) {
                        // Preference delays are in units of 500 ms: a value of 2 posts the task
                        // 1000 ms later.
                        callHandler.postDelayed(changeSpeakerStatusTask, delay * 500);
                    } else {
                        // A zero delay runs the task in the calling thread. That task calls back
                        // into setSpeakerStatus with immediate set.
                        changeSpeakerStatusTask.run(false);
                    }
                }
            } else {
                Logger.info("Speaker change status ignored.");
            }
        } else {
            Logger.info("Request to change speaker status when call is not active.");
        }
    }

    /**
     * Places the threshold at 80% of the way from the stored minimum to the stored maximum: min 0
     * and max 5 give 4.0. Without stored values it uses 80% of the sensor range, so a 5.0 range
     * also gives 4.0. With neither, the previous value is kept.
     */
    private void initSpeakerOnMinValue() {

        long minValue = PreferenceHelper.getProximityMinValue();
        long maxValue = PreferenceHelper.getProximityMaxValue();

        if (minValue != -1 && maxValue != -1) {
            proximitySpeakerOnMinValue = (maxValue-minValue)*.8f + minValue;
            Logger.info("Speaker on minimum value: using saved values: %d, %d, %.2f",
                    minValue, maxValue, proximitySpeakerOnMinValue);
        } else if (proximitySensor == null) {
            Logger.error("Proximity sensor is null, cannot initialize speaker on value");
        } else {
            proximitySpeakerOnMinValue = .8f * proximitySensor.getMaximumRange();
            Logger.info("Speaker on minimum value: using sensor range: %.2f",
                    proximitySpeakerOnMinValue);
        }
    }

    /**
     * Reads the enabled preference once per call. When the disable-on-silent preference is set, it
     * turns control off if the ringer is silent or on vibrate at that moment.
     */
    private void initCurrentCallActive() {

        if (!currentCallActiveInit) {

            currentCallActive = PreferenceHelper.isActive();
            if (currentCallActive && PreferenceHelper.isDisableOnSilent()
                    && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                    audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
                currentCallActive = false;
                Logger.info("Disabling service since phone is silent or vibrate: %d",
                        audioManager.getRingerMode());
            }

            Logger.info("Starting call with service active as: %s", currentCallActive);

            currentCallActiveInit = true;
        }
    }

    /**
     * Shows the floating toggle only when overlays are permitted (checked on API 23+) and the
     * control-button preference is set; otherwise any existing dialog is dismissed. The dialog is
     * created once, so the second call (callRing, then callStarted) reuses it. The service is
     * updated afterwards in every case.
     */
    private void startCallControl(){

        boolean drawOverlays = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawOverlays = Settings.canDrawOverlays(Helper.getContext());
        }
        Logger.info("Draw Overlay = %s", drawOverlays);

        if (drawOverlays &&
                PreferenceHelper.useControlButton()) {

            try {

                if (callControlDialog == null) {

                    callControlDialog = DialogHelper.createDialog();
                    DialogHelper.setControlPosition(callControlDialog, PreferenceHelper.getControlXPosition(),
                            PreferenceHelper.getControlYPosition());
                    Window dialogWindow = callControlDialog.getWindow();
                    if (dialogWindow != null) {

                        View v = dialogWindow.findViewById(R.id.active);
                        if (v instanceof ToggleButton) {

                            controlButton = (ToggleButton)v;
                            DialogHelper.setTransparency(controlButton, PreferenceHelper.getControlTransparency());
                            // Transparency is a percentage: 40 gives alpha 255 - 102 = 153 for the
                            // background, matching what DialogHelper applies to the button's
                            // drawables.
                            controlButton.getBackground().setAlpha((int)(255-PreferenceHelper.getControlTransparency()*255/100f));
                            controlButton.setChecked(currentCallActive && !hasBluetoothHeadset && !hasWiredHeadset);
                            controlButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    // Reads the field at click time; stopCallControl nulls it, so
                                    // clicks after the call has ended are ignored.
                                    ToggleButton button = controlButton;
                                    if (button != null) {
                                        callActiveChanged(button.isChecked());
                                    }
                                }
                            });
                        } else {

                            Logger.error("Fail to find ToggleButton");
                        }

                        callControlDialog.show();
                    } else {
                        Logger.error("Failed to start control button: Cannot find window");
                    }
                }

            } catch (Exception e) {

                Logger.error(e, "Unexpected error 100 - Failed to show Control Button");
                Helper.showMessage("Unexpected error 100");
                callControlDialog = null;
            }
        } else {

            if (callControlDialog != null){

                try {

                    callControlDialog.dismiss();

                } catch (Exception e) {

                    Logger.error("Failed to dismiss control dialog: "+e.getMessage());
                }

                callControlDialog = null;
            }
        }

        updateService();
    }

    private void stopCallControl() {

        // Cleared before the dialog is cancelled, so a late click finds no button.
        controlButton = null;
        if (callControlDialog != null) {

            try {

                callControlDialog.cancel();

            } catch (Exception e) {

                Logger.error(e, "Unexpected error 101 - Failed to hide Control Button");
                Helper.showMessage("Unexpected error 101");
            }
        }

        callControlDialog = null;
        Helper.getContext().stopService(new Intent(Helper.getContext(), RamkolService.class));
    }

    private void updateService() {

        // The service is started when no control dialog is shown, when the app-killed flag is set,
        // or on API 28 and later. Its extras carry the current enable and headset state.
        boolean mustBeActive = callControlDialog == null || PreferenceHelper.isFixAppKilled()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        Logger.info("Service required %s (%s,%s,%s)", mustBeActive, (callControlDialog == null),
                (PreferenceHelper.isFixAppKilled()), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P));
        if (mustBeActive) {

            Intent serviceIntent = new Intent(Helper.getContext(), RamkolService.class);
            serviceIntent.putExtra("EXTRA_CURRENT_CALL_ACTIVE", currentCallActive);
            serviceIntent.putExtra("EXTRA_HAS_BLUETOOTH_HEADSET", hasBluetoothHeadset);
            serviceIntent.putExtra("EXTRA_HAS_WIRED_HEADSET", hasWiredHeadset);

            // API 26 and later need startForegroundService for a service started from the
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Helper.getContext().startForegroundService(serviceIntent);
            } else {
                Helper.getContext().startService(serviceIntent);
            }
        }
    }

    /**
     * Handles the toggle and notification action. Enabling clears both headset flags so the
     * speaker change is not blocked. Disabling sets needSpeaker false, which turns the speaker off
     * before control is recorded as off.
     */
    private void callActiveChanged(boolean newValue) {

        // Temporarily mark the call active so the speaker change below is applied
        currentCallActive = true;
        if (newValue) {

            Logger.info("Forcing headset to false (%s, %s)", hasBluetoothHeadset, hasWiredHeadset);
            hasBluetoothHeadset = false;
            hasWiredHeadset = false;
        }

        needSpeaker = newValue;
        setSpeakerStatus(true, false, false);
        currentCallActive = newValue;
        updateControlStatus();
    }

    private void registerCallbacks() {

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("android.intent.action.HEADSET_PLUG");
        // Low priority, so other receivers of the plug broadcast see it first.
        receiverFilter.setPriority(-999);
        Helper.getContext().registerReceiver(receiver, receiverFilter);
        Logger.info("Registered headset receivers");
        // Listener is removed in removeCallbacks, which only callEnded calls, so the fastest rate
        // lasts just for the call.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
        Logger.info("Registered proximity sensor listener");
    }

    private void removeCallbacks() {

        sensorManager.unregisterListener(this, proximitySensor);
        Logger.info("Unregistered proximity sensor listener");
        Helper.getContext().unregisterReceiver(receiver);
        Logger.info("Unregistered headset receivers");
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if (proximitySensor == null) {
            Logger.error("Sensor changed with null proximity sensor");
        } else {
            Logger.info("Proximity sensor update: (%f,%f,%f)", proximitySensor.getMaximumRange(),
                    proximitySpeakerOnMinValue, sensorEvent.values[0]);
        }

        Logger.info("Proximity event data: %d, %d", sensorEvent.accuracy,
                sensorEvent.values.length);
        for (int i=0; i < sensorEvent.values.length; i++) {
            Logger.info("Value[%d] %f", i, sensorEvent.values[i]);
        }

        // Proximity readings are distances, so a reading at or above the threshold (object far
        // away) asks for the speaker. For example, with a 4.0 threshold, 5.0 means on and 0.0
        // means off. The change goes through the delayed path.
        needSpeaker = sensorEvent.values[0] >= proximitySpeakerOnMinValue;
        setSpeakerStatus(false, false, false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Logger.info("Proximity sensor accuracy changed: %d", accuracy);
    }

    /**
     * Whether it is posted or run directly, the task applies needSpeaker as it stands when it
     * runs, not as it was when scheduled.
     */
    private class ChangeSpeakerStatusTask implements Runnable {

        @Override
        public void run() {
            // Entry point for Handler-posted runs; the flag only selects the log message.
            run(true);
        }

        public void run(boolean delayed) {

            if (delayed) {
                Logger.info("Run delayed speaker status change");
            } else {
                Logger.info("Run immediate speaker status change");
            }
            setSpeakerStatus(true, false, false);
        }
    }
}
