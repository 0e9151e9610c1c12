/*
 * Vibrates the device and then asks the user whether it vibrated. internalOnTestStart loads
 * defaults and JSON overrides, then creates two static single-thread executors: timer holds the
 * overall timeout, and vibrationTimer runs testTimer at once to vibrate and testTimerDone 100 ms
 * after the vibration length to show the question. DisplayTestMessage posts to the main thread,
 * sends pass and fail buttons through mDiagnosticsProxy.askUser, and replaces the overall timeout
 * with an answer timeout on AlertTimer; the id of the answer decides the result. internalTestDone
 * and internalOnTestCancel both call cleanup, which stops the vibration and shuts down and nulls
 * all three executors.
 */
package com.dortatix.diagnostics.AudioTests;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class VibrationTest extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Static reference to the activity, set in onCreate; the vibration tasks and askUser use it as
     * their Context.
     */
    public static Context ctx;
    /**
     * Cleared when the device reports no vibrator; internalOnTestCancel then reports CANCELED
     * instead of ABORTED.
     */
    public boolean b_isHardwareAvailable = true;
    public TextView header;
    public TextView mTextStatus;

    /**
     * Static executors shared by all instances; cleanup shuts each down and nulls it.
     */
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService AlertTimer;
    public static ScheduledExecutorService vibrationTimer;
    /**
     * Vibration length in milliseconds, 6000 unless config "testParam01" overrides it; it also
     * sets when the question appears.
     */
    public int m_VibrateDurationInMili = 6*1000;
    /**
     * Vibrations started so far and the cap; internalOnTestStart resets them to 0 and 1, so
     * testTimer vibrates once.
     */
    public int m_buttonVibrateTime;
    public int m_maxNumOfVibrateTimes;


    /**
     * Shared by the overall timeout and the answer timeout; it ends the run as a failure with
     * isTimeout true through the base class's TestDone.
     */
    public Runnable testCancel = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            TestDone(false, true);
        }
    };


    /**
     * If the vibrator service reports no hardware, the run is cancelled as CANCELED with a
     * hardware reason. Otherwise the pattern {0, duration, 300} starts at once, vibrates for
     * m_VibrateDurationInMili and pauses 300 ms, and repeat index -1 plays it once. Exceptions are
     * logged and swallowed.
     */
    private void VibratePhone(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if ((v != null) && (!v.hasVibrator())) {
                b_isHardwareAvailable = false;
                m_cancelMsg = "Hardware isn't available";
                internalOnTestCancel();
                return;
            }
            long[] pattern = {0, m_VibrateDurationInMili, 300};
            if (v != null) {
                v.vibrate(pattern, -1);
            }
        } catch (Exception e) {
            Logger.log("[VibrationTest] (VibratePhone) Exception: " + e);
        }
    }

    /**
     * Stops any vibration in progress; cleanup calls it first.
     */
    private void CancelVibrate(Context ctx)
    {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null)
            v.cancel();
    }

    /**
     * Calls VibratePhone until m_maxNumOfVibrateTimes calls have been made, which is once with the
     * values set in internalOnTestStart. Each call returns without waiting for the vibration to
     * finish.
     */
    public final Runnable testTimer =  new MCERunnable(mThrowableHandler) {    //vibrate when timer starts.
        public void mce_run() {
            try{
                while (m_buttonVibrateTime < m_maxNumOfVibrateTimes) {
                    VibratePhone(ctx);
                    m_buttonVibrateTime++;
                }
            }catch (IllegalThreadStateException e){
                Logger.log("[VibrationTest] (mce_run) Exception: " + e);
            }
        }
    };

    /**
     * Fires on vibrationTimer after the vibration ends and moves on to the question.
     */
    public final Runnable testTimerDone =  new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            DisplayTestMessage(true);
        }
    };


    /**
     * The work is posted to the main looper because testTimerDone calls this from the executor
     * thread; only a true argument does anything.
     */
    private void DisplayTestMessage(final boolean fBRes) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new MCERunnable(mThrowableHandler) {
            public void mce_run() {
                try {

                    // Button ids 1 and 2 carry the config's passKey and failKey captions. The
                    // answer passes only when its id parses to 1, so a missing or non-numeric id
                    // counts as a fail.
                    if (fBRes) {
                        //Ask the user whether the phone vibrated
                        JSONArray actions = new JSONArray()
                                .put(new JSONObject().put("caption", m_jsonTestParams.getString("passKey")).put("id", "1"))
                                .put(new JSONObject().put("caption", m_jsonTestParams.getString("failKey")).put("id", "2"));

                        ResponseCallback vibrationResponseCallback = new ResponseCallback() {  //the Callback function
                            public void onResponse(JSONObject data) {
                                int btnPressed = 0;

                                try {
                                    btnPressed = Integer.parseInt(data.getString("id"));
                                } catch (Exception e) {
                                    Logger.log("[VibrationTest] (DisplayTestMessage) Exception: " + e);
                                }

                                boolean fRes = (btnPressed == 1);
                                TestDone(fRes, false);
                            }
                        };

                        // The askDescription string is formatted with m_maxNumOfVibrateTimes, so
                        // it can embed the vibration count through a %d placeholder.
                        mDiagnosticsProxy.askUser(
                                m_jsonTestParams.getString("askTitle"),
                                String.format(
                                        m_jsonTestParams.getString("askDescription"),
                                        m_maxNumOfVibrateTimes),
                                "normal",
                                actions,
                                vibrationResponseCallback,
                                ctx);

                        // Once the question is shown, the overall timeout is stopped and replaced
                        // by an answer timeout from config "alertTimeout", or 10 seconds when that
                        // is missing. With the defaults the question appears at 6100 ms and an
                        // unanswered question fails 10 s later. A vibration longer than the
                        // overall timeout, for example 20000 ms against 15 s, lets the timeout
                        // fire before the question.
                        timer.shutdownNow();
                        //Schedule test timeout to exit the test
                        AlertTimer = Executors.newSingleThreadScheduledExecutor();

                        try {
                            int alertTimeout = m_jsonTestParams.getInt("alertTimeout");
                            AlertTimer.schedule(testCancel, alertTimeout, TimeUnit.SECONDS);
                        } catch (Exception ex) {
                            AlertTimer.schedule(testCancel, 10, TimeUnit.SECONDS);
                            Logger.log("[VibrationTest] (DisplayTestMessage) failed to  schedule alert timer Exception: " + ex);
                        }

                    }
                } catch (Exception e) {
                    // A missing passKey, failKey, askTitle or askDescription lands here before the
                    // overall timeout is stopped, so the run later ends through that timeout.
                    Logger.log("[VibrationTest] (DisplayTestMessage) Exception: " + e);
                }
            }
        };
        mainHandler.postDelayed(myRunnable, 0);
    }



    /**
     * Defaults match the fallbacks used elsewhere: a 6000 ms vibration, a 15 s timeout and 10 s to
     * answer.
     */
    @Override
    public void InitTestDefaultParams(){
        super.InitTestDefaultParams();
        //Load test resources - Strings, Dimens, etc.
        m_testTitleStr = getString(R.string.vibration_test_header);
        m_testInsturcionsStr = getString(R.string.vibration_test_instructions);
        m_testAskTitle = getString(R.string.vibration_test_askHeader);
        m_testDescriptionStr = getString(R.string.vibration_test_description);

        m_testParam1 = 6 * 1000;
        m_testTimeout = 15;
        m_alertTimeout = 10;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        header = (TextView) findViewById(R.id.generic_text_header);

        //set Font
        Typeface mTypeFace = m_ResourceLoader.LoadFont("SEGOEUI.TTF");

        header.setTypeface(mTypeFace);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        try {

            ImageView centerImg = (ImageView) findViewById(R.id.generic_icon);
            ImageView fullImg = (ImageView) findViewById(R.id.generic_image_full);

            SvgDrawable svg = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            SvgDrawable fsvg = m_ResourceLoader.GetSVGResourceFromDevice("audiovibration.svg");

            centerImg.setImageDrawable(svg.createDrawable());
            fullImg.setImageDrawable(fsvg.createDrawable());

            // setLayerType exists only from Honeycomb on, so older versions skip it.
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                centerImg.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                fullImg.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            }
        } catch (Exception ex) {
            Logger.log("[VibrationTest] (onCreate) Exception: " + ex);
        }

        // ctx is assigned before ready(), so the tasks started later read this activity.
        ctx = this;

        mDiagnosticsProxy.ready();
    }

    /**
     * The options menu is created with no items, and every selection is reported as handled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Cancels the vibration, then shuts down each executor with shutdownNow and nulls it, so a
     * later cleanup skips it.
     */
    private void cleanup()
    {
        CancelVibrate(ctx);

        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        if (vibrationTimer != null) {
            vibrationTimer.shutdownNow();
            vibrationTimer = null;
        }

        if (AlertTimer != null) {
            AlertTimer.shutdownNow();
            AlertTimer = null;
        }
    }

    /**
     * Sets the shared base-class flag to true, as internalOnTestCancel does and the reverse of
     * internalOnTestStart. A pass reports "Test Success"; a failure reports "Timeout" or "Test
     * Failed" depending on isTimeout.
     */
    @Override
    public void internalTestDone(boolean isPass, boolean isTimeout)
    {
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;

        cleanup();

        if (isPass) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason("Test Success"));

        }
        else
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(isTimeout ? "Timeout" : "Test Failed"));
        }

        finish();
    }

    /**
     * Reports ABORTED while a vibrator is present and CANCELED when VibratePhone found none.
     */
    @Override
    public void internalOnTestCancel() {
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;

        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result((b_isHardwareAvailable)?
                        DiagnosticsResultBuilder.Results.ABORTED:
                        DiagnosticsResultBuilder.Results.CANCELED)
                .reason(m_cancelMsg));

        finish();
    }

    /**
     * Both texts come from the config. If either key is missing, the catch applies the default
     * title and instructions only to views that still show no text, so a title already set from
     * the config stays.
     */
    public void OverrideTexts()
    {
        try{
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        }catch (Exception ex) {
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);

            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    @Override
    public void internalOnTestStart(JSONObject jsonParams)
    {

        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonParams);
        OverrideTexts();

        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;

        // Resets the counters and AlertTimer for a fresh run before the executors are created.
        m_buttonVibrateTime = 0;
        m_maxNumOfVibrateTimes = 1;
        AlertTimer = null;

        timer = Executors.newSingleThreadScheduledExecutor();
        vibrationTimer = Executors.newSingleThreadScheduledExecutor();
        // A missing or non-integer "testParam01" keeps the 6000 ms default.
        try {
            m_VibrateDurationInMili = m_jsonTestParams.getInt("testParam01");
        } catch (Exception jsonE) {
            m_VibrateDurationInMili = 6 * 1000;
        }

        // The overall timeout is the config "timeout" in seconds, or 15 when it is missing.
        try
        {
            int testTimeout = m_jsonTestParams.getInt("timeout");
            timer.schedule(testCancel, testTimeout, TimeUnit.SECONDS);

        }
        catch (Exception ex)
        {
            timer.schedule(testCancel, 15, TimeUnit.SECONDS);
        }

        // testTimerDone is queued first, 100 ms after the vibration length, which is 6100 ms for
        // the default.
        vibrationTimer.schedule(testTimerDone, m_VibrateDurationInMili + 100, TimeUnit.MILLISECONDS);
        // Scheduled last: without a vibrator this task cancels the test and shuts the executor down.
        vibrationTimer.schedule(testTimer, 0, TimeUnit.SECONDS);
    }

}
