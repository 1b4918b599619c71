package com.nordadex.android.ramkol;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.nordadex.android.ramkol.utils.CallHandler;
import com.nordadex.android.ramkol.utils.PreferenceHelper;
import com.nordadex.android.utils.Helper;

import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in tests: Robolectric keeps the app's static singletons from test to test while
 * each test gets a new Application, so they are pointed at this one, and the device gets a
 * proximity sensor (range 5) before CallHandler reads it. Then RamkolApplication starts as usual.
 */
public class TestRamkolApplication extends RamkolApplication {
    @Override
    public void onCreate() {
        Helper.init(this);
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "preferences",
                PreferenceManager.getDefaultSharedPreferences(this));
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf((SensorManager) getSystemService(SENSOR_SERVICE)).addSensor(proximity);
        super.onCreate();
        ReflectionHelpers.setStaticField(CallHandler.class, "instance",
                ReflectionHelpers.callConstructor(CallHandler.class));
    }
}
