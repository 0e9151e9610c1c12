package com.dortatix.diagnostics.Battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.widget.TextView;

import com.dortatix.diagnostics.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.DiagnosticsSession;
import testing.Phone;

/** The battery screens, each started as ActivityLauncher starts it and driven by battery broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BatteryScreensTest {
    @Before
    public void setUp() {
        Phone.reset();
    }

    /** Makes the sticky battery broadcast report these extras (name, value, ...). */
    static void battery(Object... extras) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED);
        for (int i = 0; i < extras.length; i += 2) status.putExtra((String) extras[i], (Integer) extras[i + 1]);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(status);
    }

    static <T extends Activity> DiagnosticsSession<T> run(Class<T> type, String params) throws Exception {
        return DiagnosticsSession.start(type, new JSONObject(params), screen -> { });
    }

    @Test
    public void acChargingPassesWhenTheChargerIsPluggedThenUnplugged() throws Exception {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        DiagnosticsSession<ACChargingTest> test = run(ACChargingTest.class, "{'testInstructions02': 'Unplug it now'}");
        Phone.idleUntil(() -> shadowOf(test.screen).peekNextStartedActivity() != null);
        Activity second = DiagnosticsSession.launched(test.screen);
        assertEquals("Unplug it now", ((TextView) second.findViewById(R.id.generic_text_instructions)).getText().toString());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("pass", test.result().getString("result"));
        assertTrue(second.isFinishing());

        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        DiagnosticsSession<ACChargingTest> closed = run(ACChargingTest.class, "{}");
        Phone.idleUntil(() -> shadowOf(closed.screen).peekNextStartedActivity() != null);
        DiagnosticsSession.launched(closed.screen).onBackPressed();
        assertEquals("Back key pressed", closed.result().getString("reason"));

        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        JSONObject usb = run(ACChargingTest.class, "{'timeout': 0}").result();
        assertEquals("fail", usb.getString("result"));
        assertEquals("Timeout", usb.getString("reason"));
    }

    @Test
    public void drainPassesOnASmallDropAndIsCanceledByACharger() throws Exception {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        battery(BatteryManager.EXTRA_LEVEL, 80, BatteryManager.EXTRA_PLUGGED, 0);
        DiagnosticsSession<BatteryDrainTestOD> test = run(BatteryDrainTestOD.class, "{'testParam01': 1, 'drainingElements': {'vibration': true}}");
        Phone.idleUntil(() -> shadowOf(vibrator).isVibrating());
        battery(BatteryManager.EXTRA_LEVEL, 79, BatteryManager.EXTRA_PLUGGED, 0);
        JSONObject small = test.result();
        assertEquals("pass", small.getString("result"));
        assertEquals("1", small.getString("Extra"));
        assertTrue(shadowOf(vibrator).isCancelled());

        DiagnosticsSession<BatteryDrainTestOD> big = run(BatteryDrainTestOD.class, "{'testParam01': 1, 'testParam02': 5, 'drainingElements': {}}");
        battery(BatteryManager.EXTRA_LEVEL, 69, BatteryManager.EXTRA_PLUGGED, 0);
        assertEquals("fail", big.result().getString("result"));
        assertEquals("10", big.result().getString("Extra"));

        DiagnosticsSession<BatteryDrainTestOD> plugged = run(BatteryDrainTestOD.class, "{'testParam01': 60, 'drainingElements': {}}");
        Phone.idleUntil(() -> plugged.screen.mDrainer != null);
        battery(BatteryManager.EXTRA_LEVEL, 69, BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("canceled", plugged.result().getString("result"));
        assertEquals("Charger connected", plugged.result().getString("reason"));
    }

    @Test
    public void healthPassesOnlyOnAHealthInThePassList() throws Exception {
        battery(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("pass", run(BatteryHealthTest.class, "{}").result().getString("result"));
        battery(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        assertEquals("fail", run(BatteryHealthTest.class, "{}").result().getString("result"));
    }

    @Test
    public void temperaturePassesAtOrBelowTheThreshold() throws Exception {
        battery(BatteryManager.EXTRA_TEMPERATURE, 287);
        JSONObject cool = DiagnosticsSession.start(BatteryTempertureTest.class, new JSONObject(), s -> s.m_timeToStartTesting = 1).result();
        assertEquals("pass", cool.getString("result"));
        assertEquals("29", cool.getString("Extra"));
        battery(BatteryManager.EXTRA_TEMPERATURE, 312);
        JSONObject hot = DiagnosticsSession.start(BatteryTempertureTest.class, new JSONObject(), s -> s.m_timeToStartTesting = 1).result();
        assertEquals("fail", hot.getString("result"));
        assertEquals("31", hot.getString("Extra"));
    }

    @Test
    public void voltagePassesInsideTheRangeInMillivolts() throws Exception {
        battery(BatteryManager.EXTRA_VOLTAGE, 3800);
        JSONObject good = DiagnosticsSession.start(BatteryVoltageTest.class, new JSONObject(), s -> s.m_timeToStartTesting = 1).result();
        assertEquals("pass", good.getString("result"));
        assertEquals(3800, good.getInt("Extra"));
        // Reported in volts: 5 V is 5000 mV, above the 4400 mV maximum.
        battery(BatteryManager.EXTRA_VOLTAGE, 5);
        JSONObject high = DiagnosticsSession.start(BatteryVoltageTest.class, new JSONObject(), s -> s.m_timeToStartTesting = 1).result();
        assertEquals("fail", high.getString("result"));
        assertEquals(5000, high.getInt("Extra"));
    }

    @Test
    public void usbChargingPassesWhenTheReconnectedCableCharges() throws Exception {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        DiagnosticsSession<BatteryUsbCharging> test = run(BatteryUsbCharging.class, "{'testInstructions01': 'Unplug the cable'}");
        TextView instructions = test.screen.findViewById(R.id.generic_text_instructions);
        assertEquals("Unplug the cable", instructions.getText().toString());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        battery(BatteryManager.EXTRA_PLUGGED, 0, BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Phone.idleUntil(() -> true);
        assertEquals("You may reconnect the USB cable.", instructions.getText().toString());
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("pass", test.result().getString("result"));

        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        DiagnosticsSession<BatteryUsbCharging> dead = run(BatteryUsbCharging.class, "{}");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("Device not charging.", dead.result().getString("reason"));
    }

    @Test
    public void wirelessChargingPassesOnAWirelessChargerOnly() throws Exception {
        battery(BatteryManager.EXTRA_PLUGGED, 0);
        DiagnosticsSession<WirelessChargeTest> test = run(WirelessChargeTest.class, "{}");
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertEquals("pass", test.result().getString("result"));
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        JSONObject wired = run(WirelessChargeTest.class, "{'timeout': 0}").result();
        assertEquals("fail", wired.getString("result"));
        assertEquals("Timeout", wired.getString("reason"));
    }
}
