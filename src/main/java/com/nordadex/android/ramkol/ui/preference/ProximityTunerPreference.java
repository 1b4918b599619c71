/*
 * Calibrates the proximity sensor. Opening the dialog registers this listener at the fastest rate,
 * and each reading advances a six-step progress bar while widening the recorded minimum and
 * maximum. After the sixth reading it marks the result as set and closes itself as confirmed,
 * persisting "min,max". Closing the dialog unregisters the listener. Pressing the positive button,
 * which is labelled as restoring defaults, before calibration finishes persists null instead.
 * minValue, maxValue and isSet are reset on every opening.
 */
package com.nordadex.android.ramkol.ui.preference;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.R;
import com.nordadex.android.utils.Helper;

/**
 * Custom preference for "proximity tuner" selection.
 */
public class ProximityTunerPreference extends DialogPreference implements SensorEventListener {
    private int minValue;
    private int maxValue;
    private boolean isSet;
    private Sensor proximitySensor;
    private SensorManager sensorManager;

    ProgressBar progressBar;

    public ProximityTunerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProximityTunerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The sensor is looked up through the context from Helper; if that context is missing or
        // there is no proximity sensor, proximitySensor stays null and the dialog only shows a
        // message.
        if (Helper.getContext() != null) {
            sensorManager = (SensorManager) Helper.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
        }

        setPositiveButtonText(R.string.proximity_tuner_restore_defaults);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.preference_proximity_tuner, null);

        progressBar = view.findViewById(R.id.progressBar);
        // Six readings are taken, one per step.
        progressBar.setMax(6);
        progressBar.setProgress(0);

        return view;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // -1 marks the bounds as unset; the first reading overwrites both.
        minValue = -1;
        maxValue = -1;
        isSet = false;

        if (proximitySensor == null) {
            Logger.error("Proximity Tuner - cannot register proximity sensor, it is null");
            Helper.showMessage(Helper.getContext().getResources().getString(R.string.msg_no_proximity_sensor));
        } else {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
            Logger.info("Proximity Tuner - Registered proximity listener");
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (proximitySensor == null) {
            Logger.error("Proximity Tuner - cannot un-register proximity sensor, it is null");
        } else {
            sensorManager.unregisterListener(this, proximitySensor);
            Logger.info("Proximity Tuner - Unregistered proximity listener");
        }

        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            if (shouldPersist()) {
                String result = null;
                // Before calibration completes, isSet is false and null is persisted. For example,
                // readings 5, 0, 5, 0, 5, 0 persist "0,5".
                if (isSet) {
                    result = minValue + "," + maxValue;
                }
                persistString(result);
            }
            notifyChanged();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The bar's progress counts the readings so far, so progress 0 means this is the first
        // one.
        int progress = progressBar.getProgress();
        if (progress == 0) {
            // Readings are floats cut to int, so 4.9 is stored as 4.
            minValue = (int) event.values[0];
            maxValue = minValue;
        } else {
            // Later readings only extend the range; a value between the minimum and maximum
            // changes nothing.
            if (event.values[0] < minValue) {
                minValue = (int) event.values[0];
            } else if (event.values[0] > maxValue) {
                maxValue = (int) event.values[0];
            }
        }

        Logger.info("Proximity event: %d, %d, %d, %.2f", progress, minValue, maxValue, event.values[0]);

        progressBar.setProgress(progress + 1);

        // On the sixth reading the dialog is dismissed, and onDialogClosed is called with true
        // directly, so the range is persisted and the listener removed.
        if (progressBar.getProgress() == progressBar.getMax()) {
            isSet = true;
            getDialog().dismiss();
            onDialogClosed(true);
            Helper.showMessage(Helper.getContext().getResources().getString(R.string.msg_proximity_sensor_calibrated));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
