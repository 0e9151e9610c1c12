/*
 * Checks, as a diagnostics activity, that the battery voltage lies within a configured range.
 * Starting a test shows a spinner, parses the minimum and maximum from testParam02, and schedules
 * two single-thread executors. One executor reads the voltage after m_timeToStartTesting seconds
 * and reports PASS or FAIL. The other reports a timeout FAIL. Cancelling or finishing the test
 * shuts both executors down. The executors and ctx are static, so they are shared by every
 * instance, and ctx is set in onCreate.
 */
package com.dortatix.diagnostics.Battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class BatteryVoltageTest extends TestLibraryActivity implements DiagnosticsInterface {

    public TextView header;
    public TextView mTextStatus;
    /**
     * Last measured voltage in millivolts. It is reset to -1 at test start, so a timeout before
     * any reading reports -1 as Extra.
     */
    public float resultExtra;
    /**
     * Kept as strings and parsed with Float.parseFloat each time the check runs.
     */
    public String MaxValue;
    public String MinValue;
    public String[] MinMaxVoltageValues;
    public ProgressBar spinner;
    public static Context ctx;
    public static ScheduledExecutorService startbatteryvoltageCheck;
    /**
     * Delay in seconds before the voltage is read.
     */
    public int m_timeToStartTesting = 3;
    public static ScheduledExecutorService timer;

    public Runnable startBatteryVoltage = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {

            resultExtra = getBatteryVoltage(ctx);
            // Passes only when MinValue <= voltage <= MaxValue, with both ends inclusive. Example:
            // with 2300 and 4400, a reading of 3850 passes and 4500 fails.
            if ((Float.parseFloat(MaxValue) >= resultExtra) && (resultExtra >= Float.parseFloat
                    (MinValue))) {
                TestDone(true, false);
            } else {
                TestDone(false, false);
            }
        }
    };

    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic_sec);

        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface face = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(face);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);

        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, PorterDuff
                .Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);
        try {
            ImageView imageView = findViewById(R.id.generic_icon_sec);
            imageView.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice
                    ("iconbattery.svg").getDrawable());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Logger.error("[BatteryVoltageTest] (onCreate) Exception");
        }

        // internalOnTestStart does not use ctx, but startBatteryVoltage reads the voltage through
        // it, so it must be set before the check runs.
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    public float getBatteryVoltage(Context context) {
        // A null receiver returns the last sticky battery intent without registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Scales EXTRA_VOLTAGE to millivolts. Values under 1000 are treated as volts (4 becomes
        // 4000), values over 100000 as microvolts (4200000 becomes 4200), and values in between
        // are returned unchanged. A missing extra gives -1, which becomes -1000 and fails any
        // positive range.
        int voltage = (int) intent.getIntExtra(android.os.BatteryManager.EXTRA_VOLTAGE, -1);
        // Normalise the reported voltage to millivolts
        if (voltage < 1000) {
            voltage *= 1000;
        } else if (voltage > 100000) {
            voltage /= 1000;
        }
        return voltage;
    }


    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.battery_voltage_header);
        m_testInsturcionsStr = getString(R.string.battery_voltage_instructions);
        m_testTimeout = 40;
        m_testParam1 = 1000;
        // Default range, in the same "min:...,max:..." form that internalOnTestStart parses from
        // testParam02.
        m_testParam2 = "min:2300,max:4400";
    }

    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            // Only views that are still empty after the exception get the resource defaults.
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);

            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    @Override
    public void internalOnTestCancel() {

        m_bIsOnPauseCalledAfterTestDone = true;
        // Null checks cover a cancel that arrives before a test start has created the executors.
        if (startbatteryvoltageCheck != null) startbatteryvoltageCheck.shutdownNow();
        if (timer != null) timer.shutdownNow();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject params) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        OverrideTexts();
        load(spinner);
        resultExtra = -1;
        m_cancelMsg = "";
        m_bIsOnPauseCalledAfterTestDone = false;
        startbatteryvoltageCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        try {
            // If reading "timeout" throws, the voltage check is already scheduled, and only the
            // timer is rescheduled with 40 seconds.
            startbatteryvoltageCheck.schedule(startBatteryVoltage, m_timeToStartTesting, TimeUnit.SECONDS);
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryVoltageTest] (internalOnTestStart) failed to schedule time and " +
                    "start battery check Exception", e));
            timer.schedule(testTimer, 40, TimeUnit.SECONDS);
        }

        try {
            // Example: splitting "min:2300,max:4400" on ':' gives ["min", "2300,max", "4400"].
            // MaxValue becomes "4400", and MinValue becomes "2300" after cutting at the comma.
            // This needs min before max. Any parse error falls back to the same numbers.
            MinMaxVoltageValues = m_jsonTestParams.getString("testParam02").split("\\:");
            MaxValue = MinMaxVoltageValues[2];
            MinValue = MinMaxVoltageValues[1].split("\\,")[0];
        } catch (Exception e) {
            Logger.error(MessageFormatter.format("[BatteryVoltageTest] (internalOnTestStart) failed to get Min Max " +
                    "values Exception", e));
            MaxValue = "4400";
            MinValue = "2300";
        }
    }

    @Override
    public void internalTestDone(boolean isPass, boolean isTimeout) {
        // Both outcomes attach resultExtra as Extra. Shutting down both executors cancels
        // whichever of the check or timeout task is still pending.
        m_bIsOnPauseCalledAfterTestDone = true;
        if (isPass) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason("Test Success")
                    .safePut("Extra", resultExtra));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(isTimeout ? "Timeout" : "Test Failed")
                    .safePut("Extra", resultExtra));
        }
        timer.shutdownNow();
        startbatteryvoltageCheck.shutdownNow();
        finish();
    }

    /**
     * Shows the spinner field. The View argument is not used.
     */
    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }
}
