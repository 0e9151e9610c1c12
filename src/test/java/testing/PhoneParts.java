package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The parts of a phone that Robolectric leaves out. The start command's phone has all of them
 * ({@link #equip}); a test adds those it needs. The shadows among them are in the start's
 * shadow list.
 */
public final class PhoneParts {
    /** A phone's sensors: type, the feature that names it, maximum range, reading, how far its first value sways. */
    private static final Object[][] SENSORS = {
        {Sensor.TYPE_ACCELEROMETER, PackageManager.FEATURE_SENSOR_ACCELEROMETER, 20f, new float[]{1, 0.5f, 9.7f}, 1f},
        {Sensor.TYPE_MAGNETIC_FIELD, PackageManager.FEATURE_SENSOR_COMPASS, 2000f, new float[]{20, -5, -40}, 2f},
        {Sensor.TYPE_GYROSCOPE, PackageManager.FEATURE_SENSOR_GYROSCOPE, 35f, new float[]{0, 0.02f, -0.01f}, 0.1f},
        {Sensor.TYPE_LIGHT, PackageManager.FEATURE_SENSOR_LIGHT, 10000f, new float[]{300}, 20f},
        {Sensor.TYPE_PRESSURE, PackageManager.FEATURE_SENSOR_BAROMETER, 1100f, new float[]{1013.25f}, 0.1f},
        {Sensor.TYPE_PROXIMITY, PackageManager.FEATURE_SENSOR_PROXIMITY, 5f, new float[]{5}, 0f},
        {Sensor.TYPE_RELATIVE_HUMIDITY, PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY, 100f, new float[]{45}, 1f},
        {Sensor.TYPE_HEART_RATE, PackageManager.FEATURE_SENSOR_HEART_RATE, 250f, new float[]{72}, 2f},
    };

    private final List<Object[]> sensors = new ArrayList<>();
    private long nextReading;

    private PhoneParts() {
    }

    /**
     * Gives the phone, before the app starts, every part: each permission that the manifest asks
     * for granted, and sensors.
     */
    static PhoneParts equip(Application app) throws Exception {
        PhoneParts parts = new PhoneParts();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (Object[] sensor : SENSORS) {
            parts.sensors.add(new Object[]{addSensor((String) sensor[1], (Integer) sensor[0], (Float) sensor[2]), sensor[3], sensor[4]});
        }
        return parts;
    }

    /** While the app runs: each sensor reports a reading every 200 ms, to whoever listens. */
    void tick() {
        long now = System.currentTimeMillis();
        if (now >= nextReading) {
            nextReading = now + 200;
            for (Object[] sensor : sensors) {
                float[] values = ((float[]) sensor[1]).clone();
                values[0] += (Float) sensor[2] * (float) Math.sin(now / 1000.0);
                sense((Sensor) sensor[0], values);
            }
        }
    }

    /** Adds a sensor of that type and the feature that names it. */
    public static Sensor addSensor(String feature, int type, float maximumRange) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        Sensor sensor = SensorBuilder.newBuilder().setType(type).setMaximumRange(maximumRange).build();
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /** A reading to the listeners of the sensor. */
    public static void sense(Sensor sensor, float... values) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }
}
