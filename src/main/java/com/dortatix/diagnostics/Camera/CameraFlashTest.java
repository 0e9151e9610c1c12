/*
 * Checks a camera flash by turning on torch mode and asking the user whether the light came on.
 * internalOnTestStart loads defaults and JSON parameters, checks camera permission and opens the
 * camera whose facing matches the cameraType intent extra. It cancels when no usable flash is
 * found; otherwise it arms two timers and switches the torch on through a third executor. The
 * timer that fires first normally brings up the pass/fail prompt through the diagnostics proxy. A
 * fourth executor, alertTimer, then fails the test as Timeout if no answer comes. Every ending
 * path runs cleanup, which turns the torch off, releases the camera and shuts down the executors,
 * then reports to mDiagnosticsProxy and finishes the activity.
 */
package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dortatix.diagnostics.Camera.CameraUtils.CameraSurfaceCallback;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.graphics.svg.SvgDrawable;
import app.common.util.log.Logger;
import app.text.format.helpers.MessageFormatter;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraFlashTest extends TestLibraryActivity implements DiagnosticsInterface
{
    /**
     * Null until a camera with the requested facing opens; cleanup releases it and resets it to
     * null, and deviceHasFlash, cleanup and turnFlashOff check for null first.
     */
    public Camera m_cam = null;
    public SurfaceView m_preview;
    public CameraSurfaceCallback m_callback;

    public TextView header;
    public TextView mTextStatus;
    public final int m_timeToFlashTesting = 0;
    public boolean bIsFlashAvailable;
    /**
     * Static, like the three executors below, so the value is shared by every instance; onCreate
     * sets it and askUser receives it.
     */
    public static Context ctx;
    /**
     * startFlash turns the torch on, timer runs testTimer after testparam01 seconds, and
     * timerRunnable runs testTimerRunnable after timeout seconds; internalOnTestStart creates new
     * ones once permission is granted.
     */
    public static ScheduledExecutorService startFlash,timer,timerRunnable;
    /**
     * Null until the user prompt is shown; testTimerRunnable treats a non-null value as a sign the
     * prompt is up, so internalOnTestStart resets it before arming the timers.
     */
    public ScheduledExecutorService alertTimer;
    // test parameters which found in json
    public int testparam01;
    /**
     * Seconds until testTimerRunnable, 15 when the JSON has none; it is compared with testparam01
     * to decide which timer brings up the prompt.
     */
    public int timeout;

    public Runnable startFlashRunnable = new MCERunnable(mThrowableHandler)
    {
        public void mce_run()
        {
           CameraFlash5Under();
        }
    };

    /**
     * Re-checks the flash on the startFlash thread, then sets torch mode and starts the preview;
     * any camera error ends the test as CANCELED with the hardware reason.
     */
    private void CameraFlash5Under()
    {
        try
        {
                bIsFlashAvailable = deviceHasFlash();
                if (bIsFlashAvailable)
                {
                    Camera.Parameters p = m_cam.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    m_cam.setParameters(p);
                    m_cam.startPreview();
                }

        }
        catch (Exception e)
        {
            Logger.log(MessageFormatter.format("[CameraFlashTest] (CameraFlash5Under) Exception: ", e));
            TestCancelled();
        }
    }

    public Runnable testTimer = new MCERunnable(mThrowableHandler)
    {
        public void mce_run()
        {
            // Stopping timerRunnable drops the pending testTimerRunnable so it can't fail the test
            // while the prompt is open; from here on, alertTimer gives the only timeout.
            timerRunnable.shutdownNow();
            DisplayTestMessage(true);
        }
    };

    /**
     * Set only when camera permission is missing; it turns the cancel result into CANCELED instead
     * of ABORTED.
     */
    public boolean bIsTestCanceled = false;
    // Fails on timeout, unless the user prompt is still due and has not been shown yet
    public Runnable testTimerRunnable = new MCERunnable(mThrowableHandler)
    {
        public void mce_run()
        {
            // With the defaults 8 and 15, testTimer fires at 8 s and stops this executor, so this
            // runs later only from alertTimer and fails as Timeout. With timeout 5 and testParam01
            // 12, this runs at 5 s with no prompt yet, stops timer and shows the prompt itself.
            if((timeout >= testparam01) || (alertTimer != null))
            {
                internalTestDone(false, true);
            }
            else
            {
                timer.shutdownNow();
                DisplayTestMessage(true);
            }
        }
    };

    private void DisplayTestMessage(final boolean fBRes)
    {
        // Posts to the main looper so the prompt is built on the UI thread rather than on the
        // executor thread that called this.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new MCERunnable(mThrowableHandler)
        {
            @Override
            public void mce_run()
            {
                if (fBRes)
                {
                    // Repeats testTimer's shutdown for the path from testTimerRunnable, which
                    // stops only timer.
                    timerRunnable.shutdownNow();
                    try
                    {
                        // Answer ids are 1 for passKey and 2 for failKey; JSONObject.quote escapes
                        // the captions so quotes in them can't break the array text. A missing key
                        // throws and ends the test as Test Failed.
                        JSONArray anwsers = new JSONArray("[" +
                                "{\"caption\" : " + JSONObject.quote(m_jsonTestParams.getString("passKey")) + ", \"id\" : \"1\"}," +
                                "{\"caption\" :" + JSONObject.quote(m_jsonTestParams.getString("failKey")) + ", \"id\" : \"2\"}]");

                        ResponseCallback callback = new ResponseCallback()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                boolean isPassed = false;
                                int resultCode = 0;
                                try
                                {
                                    resultCode = Integer.parseInt(response.getString("id"));
                                }
                                catch (Exception e)
                                {
                                    Logger.log(MessageFormatter.format("[CameraFlashTest] (DisplayTestMessage) failed to parse int Exception: ",e));
                                }

                              // A non-numeric id leaves resultCode at 0, so only an id of exactly
                              // 1 passes; 2, 0 or any other value fails with reason Test Failed.
                              isPassed = resultCode == 1;

                                internalTestDone(isPassed, false);
                            }

                        };
                        // Created before askUser, so testTimerRunnable, run from here after
                        // alertTimeout seconds, sees a non-null alertTimer and fails as Timeout
                        // when no answer has arrived.
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);

                        mDiagnosticsProxy.askUser(
                                m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal",
                                anwsers, callback,ctx);
                    }
                    catch (Exception e)
                    {
                        Logger.log(MessageFormatter.format("[CameraFlashTest] (DisplayTestMessage) Exception: ", e));
                        internalTestDone(false, false);
                    }
                }
            }
        });
    }


    private void cleanup()
    {
        // Turns the torch off while the camera is still open; after release, turnFlashOff would
        // find m_cam null and do nothing.
        turnFlashOff();
        if(m_cam != null)
        {
            m_callback.updateCallbackCamera(null);
            m_cam.stopPreview();
            m_cam.release();
            m_cam = null;
        }


        bIsFlashAvailable = false;
        m_bIsOnPauseCalledAfterTestDone = true;

        // Each executor is null-checked because cleanup can run before internalOnTestStart has
        // created them, as on the missing-permission path.
        if(timer != null)
        {
            timer.shutdownNow();
        }
        if(alertTimer != null)
        {
            alertTimer.shutdownNow();
        }
        if(timerRunnable != null)
        {
            timerRunnable.shutdownNow();
        }
        if(startFlash != null)
        {
            startFlash.shutdownNow();
        }
    }

    @Override
    public void InitTestDefaultParams()
    {
        // Called first in internalOnTestStart, before OverrideTestDefaultParams; the title and
        // instruction strings set here become the fallbacks OverrideTexts uses.
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.camera_flash_test_header);
        m_testInsturcionsStr = getString(R.string.camera_flash_tes_instructions);
        m_testAskTitle=getString(R.string.camera_flash_tes_askHeader);
        m_testDescriptionStr=getString(R.string.camera_flash_tes_description);
        m_testParam1=12;
        m_testTimeout=10;
        m_alertTimeout=10;
    }

    public void OverrideTexts()
    {
        try
        {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));

        }
        catch (Exception e)
        {
            Logger.log(MessageFormatter.format("[CameraFlashTest] (OverrideTexts) failed to set text from Json  Exception: ", e));
            // Both texts share one try, so a missing testTitle also skips the JSON instructions;
            // the defaults fill only views whose text is still empty.
            if(header.getText().equals(""))
            {
                header.setText(m_testTitleStr);
            }

            if(mTextStatus.getText().equals(""))
            {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    public void TestCancelled()
    {
        // Used when no flash is usable or torch setup throws; it reports CANCELED rather than
        // FAIL.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
        finish();
    }

    public boolean deviceHasFlash()
    {
        if (m_cam == null)
        {
            return false;
        }

        Camera.Parameters parameters = m_cam.getParameters();
        if (parameters.getFlashMode() == null)
        {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // && binds tighter than ||, so a camera whose single mode is off is rejected: [off]
        // returns false here, while [off, torch] falls through to the system feature check.
        if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))
        {
            return false;
        }

        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void internalOnTestCancel()
    {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result((bIsTestCanceled)?DiagnosticsResultBuilder.Results.CANCELED:DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonObject)
    {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonObject);
        OverrideTexts();

        // Without permission the test ends as CANCELED with Missing Permission before any executor
        // is created or camera opened.
        if (!hasCameraPermission())
        {
            m_cancelMsg = "Missing Permission";
            bIsTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        // Clears per-run state, including alertTimer, so testTimerRunnable starts with no prompt
        // recorded.
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";
        alertTimer = null;
        this.timer = Executors.newSingleThreadScheduledExecutor();
        this.startFlash = Executors.newSingleThreadScheduledExecutor();
        this.timerRunnable = Executors.newSingleThreadScheduledExecutor();

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is absent, which is CAMERA_FACING_BACK. Each camera with
        // this facing is opened in turn and the previous one released, so the last match is kept;
        // a failed open is only logged and leaves the earlier camera, or null.
        int cameraType = extras.getInt("cameraType");
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraType)
            {
                try
                {
                    Camera opened = Camera.open(i);
                    if (m_cam != null)
                    {
                        m_cam.release();
                    }
                    m_cam = opened;
                }
                catch (RuntimeException e)
                {
                    Logger.log("[CameraFlashTest] (internalOnTestStart) failed to open camera Exception:  " + e);
                }
            }
        }

        m_callback = new CameraSurfaceCallback(m_cam);
        m_preview.getHolder().addCallback(m_callback);

        // Also covers a failed open: with m_cam null, deviceHasFlash returns false and the test
        // ends as CANCELED.
        if(!deviceHasFlash())
        {
            TestCancelled();
        }
        else
        {


            try
            {
                // The delay is scheduled before testparam01 is stored; when testParam01 is missing
                // or not an int, both fall back to 8 s, and the timeout below falls back to 15 s
                // the same way.
                timer.schedule(this.testTimer, m_jsonTestParams.getInt("testParam01"), TimeUnit.SECONDS);
                testparam01 = m_jsonTestParams.getInt("testParam01");
            }
            catch (Exception e)
            {
                Logger.log(MessageFormatter.format("[CameraFlashTest] (internalOnTestStart) failed to start timer Exception:  ", e));
                timer.schedule(this.testTimer, 8, TimeUnit.SECONDS);
                testparam01 = 8;
            }


            try
            {
                timerRunnable.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
                timeout = m_jsonTestParams.getInt("timeout");
            }
            catch (Exception e)
            {
                Logger.log(MessageFormatter.format("[CameraFlashTest] (internalOnTestStart) failed to start timerRunnable Exception:  ", e));
                timerRunnable.schedule(testTimerRunnable, 15, TimeUnit.SECONDS);
                timeout = 15;
            }

            try
            {
                // setPreviewDisplay runs here first; delay 0 then turns the torch on almost at
                // once on the executor thread. Scheduled after the timers: a camera error there
                // cancels the test at once and shuts them down.
                m_cam.setPreviewDisplay(m_preview.getHolder());
            }
            catch (Exception e)
            {
                Logger.log(MessageFormatter.format("[CameraFlashTest] (internalOnTestStart) failed to start flash Exception:  ", e));
            }
            startFlash.schedule(startFlashRunnable, 0, TimeUnit.SECONDS);
        }


    }


    @Override
    public void internalTestDone(boolean success, boolean timeout)
    {
        // cleanup runs before the report, so the torch is already off and the camera released when
        // the result is sent.
        cleanup();
        if (success)
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
        }
        else
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason((timeout == true) ? "Timeout" : "Test Failed"));

        }


        finish();
    }


    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Only the torch is switched off here; this method itself doesn't stop the timers or
        // release the camera.
        isOnUserLeaveHintCalled = true;
        turnFlashOff();
    }

    @Override
    public void onBackPressed()
    {
        // Back doesn't call super; the activity ends through internalOnTestCancel, which reports
        // ABORTED while bIsTestCanceled is false.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding items, and the handler below consumes every selection, so
        // the options menu does nothing.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        header = (TextView) findViewById(R.id.generic_text_header);


        m_preview = (SurfaceView) findViewById(R.id.surfaceView);

        Typeface fontTypeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");

        header.setTypeface(fontTypeface);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        ImageView icon;
        ImageView fullImage;

        try
        {
             icon = (ImageView) findViewById(R.id.generic_icon);

             fullImage = (ImageView) findViewById(R.id.generic_image_full);

            SvgDrawable s = m_ResourceLoader.GetSVGResourceFromDevice("iconcamera.svg");
            SvgDrawable image = m_ResourceLoader.GetSVGResourceFromDevice("cameraflash.svg");


            icon.setImageDrawable(s.getDrawable());
            fullImage.setImageDrawable(image.getDrawable());

            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            fullImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        }
        catch (Exception e)
        {
            Logger.log(MessageFormatter.format("[CameraFlashTest] (onCreate) Exception: ",e) );
        }

        // Set after the images load; from here the static ctx points at this instance for askUser.
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    public void turnFlashOff()
    {
        try
        {
            // Does nothing before a camera is open or after cleanup; parameter errors are only
            // logged, so the cleanup steps after it still run.
            if (m_cam != null)
            {
                Camera.Parameters p = m_cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                m_cam.setParameters(p);
            }
        }
        catch (Exception e)
        {
            Logger.log(MessageFormatter.format("[CameraFlashTest] Exception (turnFlashOff): ", e));
        }
    }

    private boolean hasCameraPermission()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

}
