/*
 * Runs a USB charging check as a diagnostics activity. Once a test starts, it listens for
 * battery-change and power-disconnect broadcasts. It waits for USB power, then an unplug, then USB
 * power again. On that reconnection it reads the battery status and reports FAIL if the battery is
 * discharging or not charging, and PASS otherwise. A scheduled timer reports a timeout FAIL if the
 * sequence does not finish in time. The flags usbfirstconnected and m_disconnected carry progress
 * between the two receivers. onCreate must run before a test starts, because it sets the static
 * ctx through which the receivers are registered.
 */
package com.dortatix.diagnostics.Battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BatteryUsbCharging extends TestLibraryActivity implements DiagnosticsInterface {
    public TextView header;
    public TextView mTextStatus;
    public ScheduledExecutorService timer;
    /**
     * Set by isConnected when AC or USB power is seen, and reset at each test start. Because the
     * field is static, it is shared by every instance of this activity.
     */
    public static boolean ac_connected;
    /**
     * Becomes true only when USB power is seen before any disconnect in this run. The reconnection
     * check in receiverOnBatteryChanged is skipped until then.
     */
    public boolean usbfirstconnected;
    public static boolean bIsSecondActivityOpened;
    /**
     * Set by the power-disconnect receiver. Together with usbfirstconnected it records that the
     * cable was removed after the first USB connection.
     */
    public boolean m_disconnected;
    /**
     * Holds this activity after onCreate. Both receivers are registered through it, and
     * internalTestDone casts it back to this class to finish.
     */
    public static Context ctx;

    public BroadcastReceiver disconnectedReceiverFromUsb = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            m_bIsOnPauseCalledAfterTestDone = true;
            m_disconnected = true;
            // Switches the on-screen instructions to the reconnect prompt, whose default text is
            // filled in by OverrideTestDefaultParams.
            mTextStatus.setText(m_jsonTestParams.optString("testInstructions02"));
        }
    };

    public BroadcastReceiver receiverOnBatteryChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Reads the plug type from the sticky battery intent rather than from arg1. An empty
            // result, from a missing context or intent, matches neither "USB" test below.
            final String isAcConnected = isConnected(ctx);
            m_bIsOnPauseCalledAfterTestDone = false;

            // Ensure usb charging started after app opens.
            if (isAcConnected.equals("USB") && m_disconnected == false)
                usbfirstconnected = true;
            // A result is decided only when USB was seen before the unplug and USB power is
            // present again after it. Reconnecting to AC never reaches the status check.
            if (usbfirstconnected == true) {
                if (isAcConnected.equals("USB") && m_disconnected == true) {
                    // Only "discharging" or "not_charging" fails here. Example: "charging", "full"
                    // and "unknown" all fall to the else branch and pass.
                    if (getBatteryStatus().equalsIgnoreCase("discharging")
                            || getBatteryStatus().equalsIgnoreCase("not_charging")) {
                        if (mDiagnosticsProxy != null) {
                            // Stops the timer and unregisters both receivers before the FAIL is
                            // reported. This whole fail path is skipped when mDiagnosticsProxy is
                            // null.
                            cleanUp();
                            mDiagnosticsProxy.done(new
                                    DiagnosticsResultBuilder()
                                    .result(DiagnosticsResultBuilder.Results.FAIL)
                                    .reason("Device not charging."));
                            finish();
                        }
                    } else {
                        // Reports PASS with the timeout flag false.
                        TestDone(true, false);
                    }
                }
            }
        }
    };

    /**
     * Timeout task run on the timer executor. It passes isTimeout true, which internalTestDone
     * turns into the reason "Timeout".
     */
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic);

        header = (TextView) findViewById(R.id.generic_text_header);
        Typeface face = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(face);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        // Image loading errors are only logged, so the screen still shows its texts without the
        // icons.
        try {
            ImageView imageView = findViewById(R.id.generic_icon);
            imageView.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").getDrawable());
            ImageView imageView2 = findViewById(R.id.generic_image_full);
            imageView2.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("reconnectusb.svg").getDrawable());
            // Software layers so the SVG drawables render correctly
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                imageView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryUsbCharging] (onCreate) Exception in load resources ", e));
        }

        // internalOnTestStart registers both receivers through this static field, so it must be
        // set before any test starts.
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // m_cancelMsg is the reason internalOnTestCancel attaches to the ABORTED result.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    /**
     * Stops the timeout executor and unregisters both receivers. Each unregister is wrapped
     * separately, because Android throws IllegalArgumentException for a receiver that is not
     * registered, and that must not skip the other unregister.
     */
    private void cleanUp() {
        if (timer != null) {
            timer.shutdownNow();
        }
        try {
            unregisterReceiver(this.disconnectedReceiverFromUsb);
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryUsbCharging] (cleanUp) failed to unregister disconnectedReceiverFromUsb Exception ", e));
        }
        try {
            unregisterReceiver(this.receiverOnBatteryChanged);
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryUsbCharging] (cleanUp) failed to unregister receiverOnBatteryChanged Exception ", e));
        }
    }

    private String getBatteryStatus() {
        // A null receiver makes registerReceiver return the last sticky ACTION_BATTERY_CHANGED
        // intent without registering anything. If there is none, status stays -1 and maps to
        // "unknown".
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = -1;
        if (intent != null) {
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "discharging";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "not_charging";
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                return "unknown";
        }
    }

    /**
     * Maps EXTRA_PLUGGED to "AC", "USB" or "NOT CHARGING", or returns "" when the context or
     * sticky intent is missing or an exception is caught. Example: BATTERY_PLUGGED_USB gives "USB"
     * on every call. BATTERY_PLUGGED_AC gives "AC" only while ac_connected is false and "NOT
     * CHARGING" after that. Any other plug value, including -1 for a missing extra, gives "NOT
     * CHARGING".
     */
    private String isConnected(Context context) {
        String chargeType = "";
        try {
            if ((context != null) && (context.getApplicationContext() != null)) {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
                if (batteryStatus != null) {
                    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    boolean isDeviceCharging = (plugged == BatteryManager.BATTERY_PLUGGED_AC);
                    boolean usbCharge = (plugged == BatteryManager.BATTERY_PLUGGED_USB);
                    if (isDeviceCharging && !ac_connected) {
                        ac_connected = true;
                        chargeType = "AC";
                    } else if (usbCharge) {
                        ac_connected = true;
                        chargeType = "USB";
                    } else {
                        chargeType = "NOT CHARGING";
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryUsbCharging] (isConnected) Exception in get device state ", e));
        }
        return chargeType;
    }

    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.usb_charger_test_header);
        m_testInsturcionsStr = getString(R.string.usb_charger_test_instructions);
        // Default timeout in seconds. The delay actually scheduled is read from the "timeout"
        // entry of m_jsonTestParams in internalOnTestStart.
        m_testTimeout = 20;

    }

    @Override
    public void OverrideTestDefaultParams(JSONObject params) {
        super.OverrideTestDefaultParams(params);
        //override strings
        try {
            // Each instruction string has "<br/>" replaced with a newline for the TextView. A
            // missing key falls back to the resource instructions or to a fixed reconnect prompt.
            if (params.has("testInstructions01")) {
                String s = params.getString("testInstructions01").replaceAll("<br/>", "\n");
                m_jsonTestParams.put("testInstructions01", s);
            } else {
                m_jsonTestParams.put("testInstructions01", m_testInsturcionsStr);
            }
            if (params.has("testInstructions02")) {
                String s = params.getString("testInstructions02").replaceAll("<br/>", "\n");
                m_jsonTestParams.put("testInstructions02", s);
            } else {
                m_jsonTestParams.put("testInstructions02",
                        "You may reconnect the USB cable.");
            }
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryUsbCharging] (OverrideTestDefaultParams) Exception in load resources ", e));
        }

    }

    /**
     * If either key is missing, any text already set before the exception stays, and only views
     * that are still empty get the resource defaults.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions01"));
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryUsbCharging] (OverrideTexts)", e));
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);

            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    @Override
    public void internalOnTestCancel() {

        m_bIsOnPauseCalledAfterTestDone = true;
        // cleanUp runs before the ABORTED result, so neither receiver nor the timer reports
        // anything after the abort.
        cleanUp();
        usbfirstconnected = false;
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
                result(DiagnosticsResultBuilder.Results.ABORTED).
                reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject params) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        OverrideTexts();
        // Every progress flag is reset per run. Because ac_connected is static, this also clears a
        // value left by an earlier instance.
        m_disconnected = false;
        ac_connected = false;
        usbfirstconnected = false;
        bIsSecondActivityOpened = false;
        m_cancelMsg = "";
        // A fresh executor is created for each run, because cleanUp and internalTestDone shut the
        // previous one down with shutdownNow.
        timer = Executors.newSingleThreadScheduledExecutor();
        this.ctx.registerReceiver(this.disconnectedReceiverFromUsb,
                new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        // Registering for the sticky ACTION_BATTERY_CHANGED delivers the current battery intent at
        // once. So a cable already on USB sets usbfirstconnected right away.
        this.ctx.registerReceiver(this.receiverOnBatteryChanged,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        try {
            // If "timeout" is missing or not an int, getInt throws and the fallback schedules a
            // 60-second timeout instead.
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryUsbCharging] (internalOnTestStart) Exception in timer scheduler ", e));
            timer.schedule(testTimer, 60, TimeUnit.SECONDS);
        }
    }

    @Override
    public void internalTestDone(boolean isPass, boolean isTimeout) {

        DiagnosticsResultBuilder resultBuilder;
        String reason;
        // Example: a pass gives "Test Success", a timed-out failure gives "Timeout", and any other
        // failure gives "Test Failed".
        if (isPass) {
            resultBuilder = new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS);
            reason = "Test Success";
        } else {
            resultBuilder = new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL);
            if (isTimeout) {
                reason = "Timeout";
            } else {
                reason = "Test Failed";
            }
        }
        resultBuilder.reason(reason);
        mDiagnosticsProxy.done(resultBuilder);
        // Cancels the pending timeout task when the result came from the battery receiver.
        timer.shutdownNow();
        usbfirstconnected = false;
        ((BatteryUsbCharging) this.ctx).finish();
    }
}
