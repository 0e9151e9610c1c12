/*
 * Runs an Android pressure-sensor diagnostic: onCreate sets up the views and static ctx, then
 * internalOnTestStart looks up the pressure sensor, registers this activity as its listener and
 * starts a five-second timer. Each reading goes through startsencheck, which compares it with the
 * inclusive Min/Max range and reports pass or fail once through internalTestDone. If no non-zero
 * reading has come when the timer ends, the timer reports a defective sensor. Every reporting path
 * calls cleanup to unregister the listener and cancel the timer, then reports to the diagnostics
 * proxy and finishes.
 */
package com.dortatix.diagnostics.Sensors;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PressureSeonsorTest extends SensorLibraryActivity implements DiagnosticsInterface {

    public TextView header;
    public TextView mTextStatus;
    public ProgressBar spinner;
    /**
     * Inclusive bounds for a passing reading. onCreate fills them from the intent extras, then
     * internalOnTestStart overwrites them from testParam02, falling back to 900 and 1042.
     */
    public int m_min;
    public int m_max;
    /**
     * Last reading copied in startsencheck and reported as PressureValue; stays 0.0 if the test
     * ends before any reading.
     */
    public float m_Result;
    public SensorEvent eventcheck;
    /**
     * Set only by a non-zero reading; the no-reading timer fails the test while it is still false.
     */
    public boolean isSensorWorks = false;
    /**
     * Static, so shared by all instances; reset at test start and checked in internalTestDone so
     * only the first result since then is reported.
     */
    public static boolean m_finishedTest = false;
    /**
     * Set to this activity in onCreate; internalTestDone finishes through it.
     */
    public static Context ctx;
    /**
     * Keeps startsencheck from calling internalTestDone more than once, as readings already queued
     * can still arrive before the listener is unregistered.
     */
    public boolean avoidMultipleTestDoneCalls = false;
    private CountDownTimer m_noReadingTimer;

    /**
     * Runs the same range check as a new reading against the last stored event; with no event yet,
     * the exception is caught and logged inside startsencheck.
     */
    public Runnable startpessuresensorcheck = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            PressureSeonsorTest.this.startsencheck();
        }
    };

    /**
     * Unregistering stops further onSensorChanged calls, and cancelling the no-reading timer stops
     * its result, after the result is reported. It is called on every exit path.
     */
    private void cleanup() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (m_noReadingTimer != null) {
            m_noReadingTimer.cancel();
        }
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        //Default values
        m_testTitleStr = (m_min > 0 && m_max > 0) ? getString(R.string.pressure_sensor_header) : getString(R.string.pressure_sensor_sensor_header);
        m_testInsturcionsStr = getString(R.string.pressure_sensor_instructions);
        m_testTimeout = 20;
        JSONObject minMax = new JSONObject();
        try {
            minMax.put("Max", 1042);
            minMax.put("Min", 900);
        } catch (JSONException e) {
            Logger.error("[PressureSeonsorTest] (InitTestDefaultParams) exception " + e);
        }
        // Default range for test parameter 2; the same numbers are the fallback in
        // internalOnTestStart.
        m_testParam2 = minMax;
        m_testParam1 = -1; //no need to use this param
    }

    public void OverrideTexts() {
        try {
            header.setText(TestLibraryActivity.m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(TestLibraryActivity.m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            // A missing key lands here after any earlier setText, so defaults fill only views
            // still empty; e.g. with testTitle present and testInstructions missing, only the
            // instructions fall back.
            if (header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }
            if (mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    public void TestCancelled()
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        // CANCELED with the hardware reason marks a device with no pressure sensor, unlike the
        // ABORTED result of internalOnTestCancel.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
        finish();
    }

    @Override
    public void internalOnTestCancel() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        // Reports ABORTED with whatever m_cancelMsg holds, e.g. "Back key pressed" from
        // onBackPressed; this path bypasses internalTestDone and its m_finishedTest check.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonObject) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonObject);
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;
        load(spinner);
        try {
            m_finishedTest = false;
            // A negative value from getSensorNum goes to the "Wrong parameters" branch below.
            int pressureSensor = getSensorNum("PRESSURE");
            if (pressureSensor > -1) {
                mSensor = mSensorManager.getDefaultSensor(pressureSensor);
                if(mSensor == null){
                    TestCancelled();
                }
                else {
                    // Registered before the timer starts, so readings can end the test inside the
                    // five seconds; cleanup unregisters it.
                    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

                    // Fail the test if no non-zero reading arrives within 5 seconds
                    m_noReadingTimer = new CountDownTimer(5000, 1000) {
                        public void onTick(long millisUntilFinished) {

                        }

                        // A reading of 0 does not set isSensorWorks. If only zero readings arrive,
                        // the first one ends the test through startsencheck, and the cleanup in
                        // internalTestDone cancels this timer.
                        public void onFinish() {
                            if (!isSensorWorks) {
                                m_cancelMsg = "defectiveSensor";
                                internalTestDone(false, false);
                            }
                        }

                    }.start();
                }
            } else {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("Wrong parameters"));
                finish();
            }
        } catch (Exception e) {
            Logger.error("[PressureSeonsorTest] (internalOnTestStart) Exception: " + e);
            // Any failure in the lookup or registration reports a plain failure, whose reason is
            // "Test Failed" unless m_cancelMsg was already set.
            internalTestDone(false, false);
        }

        // Runs after registration, so these bounds replace the intent values. Any missing key
        // resets both to the defaults: with only Min present, m_min is set, then the exception
        // gives 900 and 1042.
        try {
            JSONObject jobj = new JSONObject();
            jobj = jsonObject.getJSONObject("testParam02");
            m_min = jobj.getInt("Min");
            m_max = jobj.getInt("Max");
        } catch (Exception e) {
            m_min = 900;
            m_max = 1042;
        }
    }

    @Override
    public void internalTestDone(boolean passed, boolean bTimedOut) {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();

        // The timer, reading and exception paths can all reach here; only the first since test
        // start reports.
        if (!m_finishedTest) {
            m_finishedTest = true;

            String msgStr = "Test Failed";
            // An empty message becomes "Test Failed" and is written back, so an out-of-range
            // reading reports "Test Failed" and the timer reports "defectiveSensor"; bTimedOut
            // replaces either with "Timeout".
            if (m_cancelMsg != null && m_cancelMsg.length() > 0) {
                msgStr = m_cancelMsg;
            }
            m_cancelMsg = msgStr;

            DiagnosticsResultBuilder tmpResultBuilder = null;
            if (passed) {
                tmpResultBuilder = new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS);
                tmpResultBuilder.reason("Test Success");
            } else {
                tmpResultBuilder = new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL);
                tmpResultBuilder.reason((bTimedOut ? "Timeout" : msgStr));
            }
            tmpResultBuilder.safePut("PressureValue", m_Result);
            mDiagnosticsProxy.done(tmpResultBuilder);
            ((PressureSeonsorTest) ctx).finish();

        }
    }

    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);
        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface tipe = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(tipe);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
        try {
            ImageView imageView = (ImageView) findViewById(R.id.generic_icon_sec);
            imageView.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").getDrawable());
            // Forces a software layer for the view showing the SVG drawable; setLayerType exists
            // only from HONEYCOMB on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            Logger.error("[PressureSeonsorTest] (onCreate) failed to set SVGs exception " + e);
        }

        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0XFFFFAC2B, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            // A missing extras Bundle throws and sets both to 0, which makes InitTestDefaultParams
            // choose the other title string.
            m_min = getIntent().getExtras().getInt("min");
            m_max = getIntent().getExtras().getInt("max");
        } catch (Exception e) {
            m_min = 0;
            m_max = 0;
        }
        PressureSeonsorTest.ctx = this;

        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every menu item without acting on it.
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {       //needed to override from base class
        super.onSensorChanged(event);
        float x = event.values[0];
        // values[0] holds the pressure reading; a zero does not mark the sensor as working.
        if (x != 0) {
            isSensorWorks = true;
        }
        // Stored so startsencheck, also reachable through startpessuresensorcheck, reads the
        // latest event.
        this.eventcheck = event;

        startsencheck();
    }

    public void startsencheck() {
        try {
            // Invalid bounds fail on the first reading, e.g. a Min or Max of 0 or less, or Min
            // 1042 with Max 900. Otherwise with 900 and 1042, a reading of 1013.2 or exactly 1042
            // passes and 899.9 fails.
            if (!(m_min > 0 && m_max > 0) || m_min > m_max) {
                m_Result = this.eventcheck.values[0];
                if (!avoidMultipleTestDoneCalls) {
                    avoidMultipleTestDoneCalls = true;
                    internalTestDone(false, false);
                }
            } else {
                m_Result = this.eventcheck.values[0];
                if (m_Result <= m_max && m_Result >= m_min) {
                    if (!avoidMultipleTestDoneCalls) {
                        avoidMultipleTestDoneCalls = true;
                        internalTestDone(true, false);
                    }
                } else {
                    if (!avoidMultipleTestDoneCalls) {
                        avoidMultipleTestDoneCalls = true;
                        internalTestDone(false, false);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("[PressureSensorTest] (startsencheck) Exception: " + e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only forwards to the base class; accuracy does not affect the result.
        super.onAccuracyChanged(sensor, accuracy);
    }
}
