/*
 * Runs a battery temperature check as an on-screen diagnostic that passes when the reading is at
 * or below a threshold. onCreate builds the screen, stores the activity in the static ctx and
 * tells the proxy it is ready. internalOnTestStart loads defaults and JSON overrides, then starts
 * one scheduler for the reading after m_timeToStartTesting seconds and another for the timeout.
 * The first task to run calls TestDone, and internalTestDone reports PASS or FAIL with the rounded
 * temperature as "Extra", stops both schedulers and finishes. A cancel reports ABORTED.
 */
package com.dortatix.diagnostics.Battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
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

public class BatteryTempertureTest extends TestLibraryActivity implements DiagnosticsInterface {
    /**
     * Both scheduler fields are static, so every instance of this class shares them, and a newer
     * start replaces the references held by an earlier one.
     */
    public static ScheduledExecutorService timer = null;
    public static ScheduledExecutorService startbatterytempertureCheck = null;
    public TextView mTextStatus,header;
    public float resultExtra;
    public ProgressBar spinner;
    public  static Context ctx;
    public int m_timeToStartTesting = 1;
    public String extra = "";
    public Runnable startBatteryTemp = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // This reads through the static ctx, which onCreate sets, so onCreate must have run
            // first.
            resultExtra = getBatteryTemp(ctx);
            // The reading is rounded to whole degrees for the report, e.g. 31.6 gives "32".
            extra = String.format("%.0f",resultExtra);

            float batterTemperatureThreshold = 30;
            try {
                // The JSON value replaces the default of 30 only when "testParam01" can be read as
                // an int; otherwise 30 stays.
                batterTemperatureThreshold = (float) m_jsonTestParams.getInt("testParam01");
            } catch (Exception e) {}

            // A reading equal to the threshold passes: with 30, a reading of 30.0 passes and 30.1
            // fails.
            if (resultExtra <= batterTemperatureThreshold)
                TestDone(true,false);
            else
                TestDone(false,false);
        }
    };
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // This reports a failure flagged as a timeout if the scheduler is still live when the
            // timeout elapses.
            TestDone(false, true);
        }
    };

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();

        m_testTitleStr = getString(R.string.battery_temperature_header);
        m_testInsturcionsStr = getString(R.string.battery_temperature_instructions);
        m_testTimeout = 40;
        m_testParam1 = 30;
    }

    public void OverrideTexts(){
        // The JSON texts are used only when both keys can be read. If either lookup throws, the
        // defaults fill only the views that are still empty.
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            if(header.getText().equals("")){
                header.setText(m_testTitleStr);
            }
            if(mTextStatus.getText().equals("")){
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    // The battery broadcast reports temperature in tenths of a degree.
    public float getBatteryTemp(Context mcontext) {
            // A null receiver returns the current sticky battery broadcast without a lasting
            // registration.
            Intent batteryIntent = mcontext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The reading is converted from tenths of a degree, e.g. 312 becomes 31.2.
            return batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0f;
    }

    @Override
    public void internalOnTestCancel() {
        if (startbatterytempertureCheck != null) startbatterytempertureCheck.shutdownNow();
        if (timer != null) timer.shutdownNow();

        // The ABORTED result carries m_cancelMsg, which the back-key handlers set.
        mDiagnosticsProxy.done(
            (new DiagnosticsResultBuilder())
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg)
        );
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        OverrideTexts();
        load(spinner);
        // resultExtra is reset here, but extra keeps whatever the last run formatted until the new
        // reading replaces it.
        resultExtra = -1;

        startbatterytempertureCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        try{
            // The reading is scheduled before "timeout" is read, so if that key is missing the
            // check still runs and only the timeout falls back to 40 seconds.
            startbatterytempertureCheck.schedule(startBatteryTemp, m_timeToStartTesting, TimeUnit.SECONDS);
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.log(MessageFormatter.format("[BatteryTempertureTest] (internalOnTestStart) failed to start time and check temperature Exception ", e));
            timer.schedule(testTimer, 40, TimeUnit.SECONDS);
        }

    }

    @Override
    public void internalTestDone(boolean bTestResult, boolean bTimedOut) {
        m_bIsOnPauseCalledAfterTestDone = true;

        if (bTestResult)
            mDiagnosticsProxy.done(
                (new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success")
                .safePut("Extra", extra)
            );
        else
            mDiagnosticsProxy.done(
                (new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimedOut ? "Timeout" : "Test Failed")
                .safePut("Extra", extra)
            );
        // Shutting down both schedulers cancels whichever task is still pending, so only one
        // result is reported per run.
        timer.shutdownNow();
        startbatterytempertureCheck.shutdownNow();
        finish();
    }

    public void load(View view){
        // The argument is ignored; the member spinner is always the one shown.
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);
        header = ((TextView) findViewById(R.id.generic_text_header_sec));
        Typeface face=TestLibraryActivity.m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(face);
        mTextStatus = ((TextView) findViewById(R.id.generic_text_instructions_sec));
        spinner=(ProgressBar)findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFac2b, android.graphics.PorterDuff.Mode.MULTIPLY);
        // The spinner stays hidden until load shows it at test start.
        spinner.setVisibility(View.GONE);

        // Icon loading failures are only logged, so the activity still reaches ready.
        try {
            ImageView v = (ImageView) findViewById(R.id.generic_icon_sec);
            v.setImageDrawable(TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").toDrawable());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }catch (Exception e){
            Logger.log(MessageFormatter.format("[BatteryTemperatureTest] (onCreate) Exception ", e));
        }
        // ctx must be set before any test starts, because the temperature task reads it.
        ctx=this;
        mDiagnosticsProxy.ready();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added shows an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
