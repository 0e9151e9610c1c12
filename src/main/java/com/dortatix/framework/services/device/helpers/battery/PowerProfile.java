package com.dortatix.framework.services.device.helpers.battery;

import android.content.Context;

import app.common.util.log.Logger;

import java.lang.reflect.Field;

/**
 * Reads the platform's hidden power profile (com.android.internal.os.PowerProfile) by reflection.
 * Nothing here throws: a value that cannot be read is 0, a name that cannot be read is "".
 */
public class PowerProfile
{
    private static final String CLASS_NAME = "com.android.internal.os.PowerProfile";

    public Object m_rPowerProfile = null;

    public PowerProfile(Context context)
    {
        try
        {
            m_rPowerProfile = Class.forName(CLASS_NAME).getConstructor(Context.class).newInstance(context);
        }
        catch (Throwable e)
        {
            Logger.error("[PowerProfile] (PowerProfile) Exception: " + e);
        }
    }

    /** The value of the hidden class's static String field, such as POWER_CPU_ACTIVE. */
    static public String GetStaticString(String fieldName)
    {
        try
        {
            Field f = Class.forName(CLASS_NAME).getField(fieldName);
            return (String) f.get(null);
        }
        catch (Throwable e)
        {
            Logger.error("[PowerProfile] (GetStaticString) Exception: " + e);
            return "";
        }
    }

    private Object invoke(String name, Class<?>[] types, Object... args)
    {
        try
        {
            return m_rPowerProfile.getClass().getMethod(name, types).invoke(m_rPowerProfile, args);
        }
        catch (Throwable e)
        {
            Logger.error("[PowerProfile] (" + name + ") Exception: " + e);
            return null;
        }
    }

    private static double toDouble(Object value)
    {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public double getAveragePower(String type)
    {
        return toDouble(invoke("getAveragePower", new Class<?>[]{String.class}, type));
    }

    public double getAveragePower(String type, int level)
    {
        return toDouble(invoke("getAveragePower", new Class<?>[]{String.class, int.class}, type, level));
    }

    public double getBatteryCapacity()
    {
        return toDouble(invoke("getBatteryCapacity", new Class<?>[0]));
    }

    /** The CPU speed steps; newer platforms count them per cluster, and the first cluster is used. */
    public int getNumSpeedSteps()
    {
        Object steps = invoke("getNumSpeedSteps", new Class<?>[0]);
        if (steps == null)
        {
            steps = invoke("getNumSpeedStepsInCpuCluster", new Class<?>[]{int.class}, 0);
        }
        return (int) toDouble(steps);
    }
}
