/*
 * Runs a battery charge check as an on-screen diagnostic. onCreate builds the screen, stores the
 * activity in the static ctx and tells the proxy it is ready. internalOnTestStart then loads
 * defaults and JSON overrides and starts two single-thread schedulers: one runs the level check
 * after m_timeToStartTesting seconds, and the other fires a timeout. Whichever task runs first
 * calls TestDone, and internalTestDone reports PASS or FAIL with the rounded percentage as
 * "Extra", stops both schedulers and finishes. A cancel reports ABORTED instead.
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

public class BatteryLevelTest extends TestLibraryActivity implements DiagnosticsInterface {
    public ScheduledExecutorService timer = null;
    public ScheduledExecutorService startbatterylevelCheck = null;
    public ProgressBar spinner;
    public TextView mTextStatus,header;
    public  static Context ctx;
    public float resultExtra;
    public String extra = "";
    public Runnable startBatteryLevel = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // This reads through the static ctx, so onCreate must have run before this task does.
            resultExtra = getBatteryLevel(ctx);
            // The level is rounded to a whole percentage for the report, e.g. 45.6 gives "46", and
            // a missing reading gives "-1".
            extra = String.format("%.0f",resultExtra);

            float batterLevelThreshold = 15;
            try {
                // The JSON value replaces the default of 15 only when "testParam01" can be read as
                // an int; any exception keeps 15.
                batterLevelThreshold = (float) m_jsonTestParams.getInt("testParam01");
            } catch (Exception e) {}

            // A level equal to the threshold passes: with 15, a level of 15.0 passes, while 14.9
            // fails, and so does the -1 returned for a missing reading.
            if (resultExtra >= batterLevelThreshold)
                TestDone(true,false);
            else
                TestDone(false,false);
        }
    };
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // This reports a failure flagged as a timeout, and it only runs if the scheduler is
            // still live when the timeout elapses.
            TestDone(false, true);
        }
    };

    public int m_timeToStartTesting = 3;

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();

        m_testTitleStr = getString(R.string.battery_level_header);
        m_testInsturcionsStr = getString(R.string.battery_level_instructions);
        m_testTimeout = 40;
        m_testParam1 = 15;
    }

    public void OverrideTexts(){
        // The JSON texts are used only when both keys can be read. If either lookup throws, the
        // defaults fill only the views that are still empty, so a title that was already set
        // stays.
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


    public float getBatteryLevel(Context mcontext) {
            // Registering a null receiver returns the current sticky battery broadcast without
            // subscribing to later ones.
            Intent batteryIntent = mcontext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if(level == -1 || scale == -1) {
                return -1.0f;
            }

            // The raw level becomes a percentage of the reported scale, e.g. level 45 with scale
            // 50 gives 90.0.
            return ((float)level / (float)scale) * 100.0f;
    }

    @Override
    public void internalOnTestCancel() {
        // Both executors are created in internalOnTestStart, so either may still be null if the
        // test has not started yet.
        if (startbatterylevelCheck != null) startbatterylevelCheck.shutdownNow();
        m_bIsOnPauseCalledAfterTestDone = true;
        if (timer != null) timer.shutdownNow();

        // m_cancelMsg, set by the back-key handlers below, becomes the reason for the ABORTED
        // result.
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
        // The done flag and the last reading are reset so that a restarted test does not report
        // stale values.
        m_bIsOnPauseCalledAfterTestDone = false;
        resultExtra = -1;
        extra = "";

        load(spinner);
        startbatterylevelCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        try{
        // The check is scheduled before "timeout" is read, so if that key is missing the check
        // still runs and only the timeout falls back to 40 seconds.
        startbatterylevelCheck.schedule(startBatteryLevel, m_timeToStartTesting, TimeUnit.SECONDS);
        timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.log(MessageFormatter.format("[BatteryLevelTest] (internalOnTestStart) Exception: ", e));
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
        // Shutting down both schedulers cancels whichever task has not run yet, so a late timeout
        // cannot report a second result.
        timer.shutdownNow();
        startbatterylevelCheck.shutdownNow();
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
        // The spinner's indeterminate drawable is tinted by multiplying it with a fixed ARGB
        // color.
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFac2b, android.graphics.PorterDuff.Mode.MULTIPLY);
        // The spinner stays hidden until load shows it when the test starts.
        spinner.setVisibility(View.GONE);

        // Icon loading failures are only logged, so the activity still reaches ready.
        try {
            ImageView v = (ImageView) findViewById(R.id.generic_icon_sec);
            v.setImageDrawable(TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").toDrawable());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                // On API 11 and above the icon view is drawn with a software layer.
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }catch (Exception e){
            Logger.log(MessageFormatter.format("[BatteryLevelTest] (onCreate) Exception: ", e));
        }
        // The static ctx is what the level-check task reads, so it must be set before a test can
        // start.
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
