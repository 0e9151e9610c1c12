package com.dortatix.framework.services.device.helpers.sensors;

import android.content.Context;
import android.hardware.SensorManager;

/** Which sensors the device has. */
public class SensorUtils
{
    public Context mContext;

    public SensorUtils(Context context)
    {
        mContext = context;
    }

    /** True when the device has a sensor of sensorType (a Sensor.TYPE_ constant). */
    public boolean IsSensorExist(int sensorType)
    {
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(sensorType) != null;
    }
}
