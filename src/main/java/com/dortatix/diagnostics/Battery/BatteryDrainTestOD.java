package com.dortatix.diagnostics.Battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.framework.services.device.helpers.battery.BatteryDrainer;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The battery drain test on the device: the device's BatteryDrainer loads the phone (CPU, full
 * brightness, torch, vibration, as "drainingElements" asks) for testParam01 seconds, then the test
 * passes when the charge fell by at most testParam02 percent, reported as Extra. A charger,
 * plugged in at the start or during the run (which stops the drainer), cancels the test.
 */
public class BatteryDrainTestOD extends TestLibraryActivity implements DiagnosticsInterface {
    public TextView header;
    public TextView mTextStatus;
    public ProgressBar spinner;
    public BatteryDrainer mDrainer;
    public float mStartLevel;
    public String extra = "";

    /** The drainer's finish: it ran its time, or a charger stopped it. */
    public Runnable drainFinished = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            runOnUiThread(new MCERunnable(mThrowableHandler) {
                @Override
                public void mce_run() {
                    if (m_bTestDoneCalled || m_bOnTestCancelledCalled) return;
                    Intent battery = batteryStatus();
                    if (isPlugged(battery)) {
                        finishCanceled("Charger connected");
                        return;
                    }
                    float drop = mStartLevel - level(battery);
                    extra = String.format("%.0f", drop);
                    TestDone(drop <= m_jsonTestParams.optInt("testParam02", 5), false);
                }
            });
        }
    };

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.battery_drain_test_header);
        m_testInsturcionsStr = getString(R.string.battery_drain_test_instructions);
        // The run in seconds, and the largest drop in percent that passes.
        m_testParam1 = 60;
        m_testParam2 = 5;
    }

    public Intent batteryStatus() {
        return registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static boolean isPlugged(Intent battery) {
        return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    public static float level(Intent battery) {
        return 100f * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        header.setText(m_jsonTestParams.optString("testTitle"));
        mTextStatus.setText(m_jsonTestParams.optString("testInstructions"));
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";

        Intent battery = batteryStatus();
        if (isPlugged(battery)) {
            finishCanceled("Charger connected");
            return;
        }
        mStartLevel = level(battery);
        spinner.setVisibility(View.VISIBLE);
        final JSONArray drainParams = new JSONArray();
        try {
            JSONObject elements = jsonTestParams.optJSONObject("drainingElements");
            drainParams.put(new JSONObject().put("key", "drainingElements").put("value", elements != null ? elements
                    : new JSONObject().put("cpuExhaustion", true).put("screenBrightness", true).put("rearFlash", true).put("vibration", true)));
        } catch (Exception e) {
            Logger.error("[BatteryDrainTestOD] (internalOnTestStart) Exception: " + e);
        }
        final int duration = m_jsonTestParams.optInt("testParam01", 60) * 1000;
        // The drainer wants a thread of its own: its GPS element prepares a looper on it.
        new Thread(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                mDrainer = new BatteryDrainer(getApplicationContext(), duration, drainParams, drainFinished);
            }
        }).start();
    }

    private void finishCanceled(String reason) {
        m_bIsOnPauseCalledAfterTestDone = true;
        m_bTestDoneCalled = true;
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason(reason));
        finish();
    }

    @Override
    public void internalTestDone(boolean bTestResult, boolean bTimedOut) {
        m_bIsOnPauseCalledAfterTestDone = true;
        mDiagnosticsProxy.done(bTestResult
                ? new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success").safePut("Extra", extra)
                : new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimedOut ? "Timeout" : "Test Failed").safePut("Extra", extra));
        finish();
    }

    @Override
    public void internalOnTestCancel() {
        m_bIsOnPauseCalledAfterTestDone = true;
        if (mDrainer != null) mDrainer.abortBatteryDrainer(getApplicationContext());
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);
        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface face = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(face);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.setVisibility(View.GONE);
        try {
            ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").getDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Logger.error("[BatteryDrainTestOD] (onCreate) Exception: " + e);
        }
        mDiagnosticsProxy.ready();
    }
}
