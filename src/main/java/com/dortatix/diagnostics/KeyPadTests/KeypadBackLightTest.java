/*
 * Runs a keypad backlight diagnostic as an activity. After a start delay it alternately acquires
 * and releases a full wake lock that also wakes the screen, pausing between steps, then asks the
 * user through the diagnostics proxy whether the keys lit up. Three static single-thread
 * schedulers drive it: one starts the flicker loop, one enforces the overall timeout, and one,
 * created only when the question is posted, enforces the answer timeout. internalOnTestStart must
 * run after onCreate, since it builds the wake lock from the static context set there. Every
 * outcome (pass, fail, timeout, cancel or missing hardware) is reported through the proxy, and
 * then the activity finishes.
 */
package com.dortatix.diagnostics.KeyPadTests;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeypadBackLightTest extends TestLibraryActivity implements DiagnosticsInterface {

    public TextView mTextStatus;
    /**
     * Set by cancellation. The flicker loop checks it before each step; once it is set, the loop
     * skips the user prompt and releases the wake lock instead.
     */
    public boolean m_testCanceled;
    /**
     * Total number of on/off steps, twice the configured cycle count, so the loop always ends on
     * an off step; e.g. testParam01 = 3 gives 6 steps.
     */
    public int m_maxFlickerTimes;
    /**
     * Delay in seconds before keyPadTestTimer starts the flicker loop.
     */
    public int m_timeToStartBackLightTesting = 3;
    /**
     * Activity instance set in onCreate and read by the flicker loop, the prompt and the wake lock
     * creation.
     */
    public static Context ctx;
    /**
     * Created on each test start with FULL_WAKE_LOCK and ACQUIRE_CAUSES_WAKEUP, so holding it
     * keeps the screen and keyboard backlight on.
     */
    public PowerManager.WakeLock m_wakeLock;
    /**
     * Sleep after every step, so each on or off phase lasts two seconds; 6 steps take about 12
     * seconds.
     */
    public int m_timeBetweenBackLightFlickerInMili = 2000;
    /**
     * Steps already done; even values switch the light on and odd values switch it off. Reset to 0
     * on each test start.
     */
    public int m_buttonsFlickerTime;
    public TextView header;
    public ImageView iconImg;
    public ImageView deviceImage;

    //timer to control the option of time out
    public static ScheduledExecutorService timer;

    //timer to control the option of time out
    public static ScheduledExecutorService alertTimer;

    // timer to control the time between back light set on to back light set off
    public static ScheduledExecutorService keyPadTestTimer;

    /**
     * The flicker loop. testTimer calls its run method directly, so it executes on
     * keyPadTestTimer's thread, and shutdownNow on that executor interrupts its sleeps.
     */
    public Thread backLightThread = new Thread(new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run()
        {
            // Stops early when cancelled; with m_maxFlickerTimes = 4 the steps are on, off, on,
            // off.
            while (!m_testCanceled && (m_buttonsFlickerTime < m_maxFlickerTimes)) {
                Logger.log("m_maxFlicker time is : "
                        + m_maxFlickerTimes);

                if (m_buttonsFlickerTime % 2 == 0) {
                    backlightON(ctx);
                } else {
                    backlightOFF(ctx);
                }
                m_buttonsFlickerTime++;
            }

            // A completed run goes on to ask the user. A cancelled run only drops the wake lock if
            // it is still held, since cancellation can interrupt an on phase.
            if (!m_testCanceled) {
                DisplayTestMessage(true);
            } else if (m_wakeLock.isHeld()) {
                m_wakeLock.release();
            }
        }
    });

    /**
     * Shared timeout action for both the overall timer and the answer timer; it reports a failure
     * flagged as timed out.
     */
    public Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run()
        {
            TestDone(false, true);
        }
    };

    /**
     * Scheduled once on keyPadTestTimer, m_timeToStartBackLightTesting seconds after test start.
     */
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run()
        {
            backLightThread.run();
        }
    };

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testParam1 = 7;
        m_testTitleStr = getString(R.string.keypad_back_light_test_header);
        m_testInsturcionsStr = getString(R.string.keypad_back_light_test_instructions);
        m_testAskTitle = getString(R.string.keypad_back_light_test_askHeader);
        m_testDescriptionStr = getString(R.string.keypad_back_light_test_description);
    }

    /**
     * Takes the title and instructions from the test parameters. If either key is missing, the
     * catch keeps any text already set and fills only views that are still empty with the defaults
     * from InitTestDefaultParams.
     */
    public void OverrideTexts() {

        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        }  catch (Exception e) {
            if (header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }

            if (mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }

        }
    }

    /**
     * Any exception, including an interrupted sleep after cancellation or test end, ends the step
     * early without rethrowing.
     */
    private void backlightON(Context context) {
        try {
            m_wakeLock.acquire();
            Thread.sleep(m_timeBetweenBackLightFlickerInMili);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same handling as backlightON. The release comes before the sleep, so an interrupt still
     * leaves the lock released.
     */
    private void backlightOFF(Context context) {
        try {
            m_wakeLock.release();
            Thread.sleep(m_timeBetweenBackLightFlickerInMili);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reports CANCELED only when a proxy exists, but finishes the activity either way.
     */
    private void finishHardwareIsntAvailable() {
        if (mDiagnosticsProxy != null)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));

        finish();
    }

    /**
     * Posts to the main looper so the prompt is raised from the UI thread; a false argument does
     * nothing.
     */
    private void DisplayTestMessage(final boolean fBRes) {

        new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                if (fBRes) {
                    backlightOFF(ctx);


                    try {
                        // Two answer buttons, id 1 for pass and id 2 for fail. Captions go through
                        // JSONObject.quote, so quotes in the configured text keep the array valid.
                        JSONArray askJsonArray = new JSONArray("[" +
                                "{\"caption\" : " + JSONObject.quote(m_jsonTestParams.getString("passKey")) + ", \"id\" : \"1\"}," +
                                "{\"caption\" :" + JSONObject.quote(m_jsonTestParams.getString("failKey")) + ", \"id\" : \"2\"}" +
                                "]");
                        ResponseCallback responseCallback = new ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject response) {
                                int test = 0;

                                try {
                                    // Only id 1 passes. Any other id, or an answer that can't be
                                    // parsed, leaves test at 0 and reports a failure that is not a
                                    // timeout.
                                    test = Integer.parseInt(response.getString("id"));
                                } catch (Exception e) {
                                }

                                TestDone(test == 1, false);
                            }

                        };
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
                                m_jsonTestParams.getString("askDescription"),
                                "normal",
                                askJsonArray,
                                responseCallback,
                                ctx);


                        // Once the question is posted the overall timeout stops and the answer
                        // timeout takes over. If a parameter read above throws, this is skipped
                        // and the outer catch swallows the error, so the still-running overall
                        // timer later ends the test as a timeout.
                        timer.shutdownNow();

                        try {
                            alertTimer = Executors
                                    .newSingleThreadScheduledExecutor();
                            // The answer timeout comes from alertTimeout. When that key is
                            // missing, the catch schedules 10 seconds on the executor already
                            // created.
                            alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                        } catch (Exception e) {
                            alertTimer.schedule(testTimerRunnable, 10, TimeUnit.SECONDS);
                        }
                    } catch (Exception e) {
                    }

                }
            }

        });
    }

    /**
     * Compares the metrics height, which leaves out system decorations such as an on-screen
     * navigation bar, with the real display height. Equal values are taken to mean physical keys;
     * e.g. 1794 against 1920 returns false.
     */
    public static boolean hasPermanentKeys(Activity p_activity) {
        Display display = p_activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int physicalHeight = displayMetrics.heightPixels;
        int windowHeight = getWindowHeightV17(display);
        return physicalHeight == windowHeight;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static int getWindowHeightV17(Display display) {
        try {
            Point realSize = new Point();
            // Looked up by reflection. Any failure yields 0, which makes hasPermanentKeys false
            // for any non-zero metrics height.
            Method mGetRawH = Display.class.getMethod("getRealSize", Point.class);
            mGetRawH.invoke(display, realSize);
            return realSize.y;
        } catch (Exception est) {
        }
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        // Header text
        header = (TextView) findViewById(R.id.generic_text_header);

        //Optional instructions text view
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        iconImg = (ImageView) findViewById(R.id.generic_icon);
        deviceImage = (ImageView) findViewById(R.id.generic_image_full);


        // Missing or unreadable SVG assets are ignored, here and for the device image below.
        try {
            SvgDrawable resource = m_ResourceLoader.GetSVGResourceFromDevice("iconkeypad.svg");
            iconImg.setImageDrawable(resource.toDrawable());
        } catch (Exception e) {
        }

        // Software layer type, so the icon's SVG-derived drawable is drawn without hardware
        // acceleration.
        iconImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        try {
            SvgDrawable resource = m_ResourceLoader.GetSVGResourceFromDevice("keypad_backlight.svg");
            deviceImage.setImageDrawable(resource.toDrawable());
        } catch (Exception e) {
        }
        deviceImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        ctx = KeypadBackLightTest.this;
        // The proxy hears ready before the touchscreen check, so a device without a touchscreen
        // reports ready and then CANCELED.
        mDiagnosticsProxy.ready();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
            finishHardwareIsntAvailable();
    }

    @Override
    public void internalOnTestStart(JSONObject params) {

        //initialize flags & timers
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";

        try {

            // Each configured cycle is one on step and one off step. A missing or non-integer
            // value falls back to 4 steps, i.e. two cycles.
            m_maxFlickerTimes = m_jsonTestParams.getInt("testParam01") * 2;
        } catch (Exception e) {
            // Set default max flicker times
            m_maxFlickerTimes = 4;
        }

        // While alertTimer is null, the cancel and done paths skip it until the prompt creates a
        // new one.
        alertTimer = null;
        m_buttonsFlickerTime = 0;

        m_wakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP), "MessageReader");
        // define timer for testing
        timer = Executors
                .newSingleThreadScheduledExecutor();
        keyPadTestTimer = Executors
                .newSingleThreadScheduledExecutor();

        // Flicker starts 3 seconds after test start, on the executor's own thread.
        keyPadTestTimer.schedule(testTimer, m_timeToStartBackLightTesting, TimeUnit.SECONDS);

        try {
            // Overall timeout comes from the timeout key, 60 seconds if absent, and it covers the
            // start delay and the whole loop; e.g. testParam01 = 15 gives 30 steps, 3 + 60
            // seconds, so the test times out before the prompt.
            timer.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            timer.schedule(testTimerRunnable, 60, TimeUnit.SECONDS);
        }

        // Checked after the timers are scheduled, so this branch must shut all of them down before
        // reporting CANCELED.
        if (!hasPermanentKeys(this)) {
            if (null != alertTimer) {
                alertTimer.shutdownNow();
            }

            if (null != timer) {
                timer.shutdownNow();
            }
            keyPadTestTimer.shutdownNow();

            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
            finish();
        }
    }

    @Override
    public void internalOnTestCancel() {
        // Set before shutting down the executors: shutdownNow interrupts the loop's sleep, and the
        // loop must then see the flag to stop and release the lock.
        m_testCanceled = true;
        m_bIsOnPauseCalledAfterTestDone = true;

        if (null != alertTimer) {
            alertTimer.shutdownNow();
        }

        if (null != timer) {
            timer.shutdownNow();
        }
        if (null != keyPadTestTimer) {
            keyPadTestTimer.shutdownNow();
        }

        // The reason is whatever m_cancelMsg holds, which internalOnTestStart resets to empty and
        // onBackPressed sets.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalTestDone(boolean fBStatus, boolean bTimedOut) {

        // disable onPause after test finished
        m_bIsOnPauseCalledAfterTestDone = true;

        // A true status reports PASS. A false one reports FAIL with Timeout or Test Failed,
        // depending on bTimedOut.
        if (fBStatus) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS)
                    .reason("Test Success"));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(bTimedOut ? "Timeout" : "Test Failed"));
        }

        if (null != timer) {
            timer.shutdownNow();
        }

        if (null != alertTimer) {
            alertTimer.shutdownNow();
        }

        // Also interrupts the flicker loop's current sleep when the test ends by timeout before
        // the loop finishes.
        keyPadTestTimer.shutdownNow();
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key aborts the test with this reason instead of the default back navigation.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    /**
     * Returns true without adding items, so no options appear; the next method consumes any
     * selection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
