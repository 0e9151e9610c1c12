package com.dortatix.diagnostics;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * Base of the sensor tests: it gets the sensor manager, maps sensor names to types, and stops
 * listening when the test screen goes.
 */
public abstract class SensorLibraryActivity extends TestLibraryActivity implements SensorEventListener {
    public SensorManager mSensorManager;
    public Sensor mSensor;

    /** The sensor type of a name the tests use, or -1 for any other name. */
    public static int getSensorNum(String name) {
        switch (name) {
            case "LIGHT":
                return Sensor.TYPE_LIGHT;
            case "PRESSURE":
                return Sensor.TYPE_PRESSURE;
            case "PROXIMITY":
                return Sensor.TYPE_PROXIMITY;
            case "HUMIDITY":
                return Sensor.TYPE_RELATIVE_HUMIDITY;
            default:
                return -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }
}
