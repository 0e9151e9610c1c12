/*
 * Runs a camera flash diagnostic: it opens the camera whose lens facing matches the "cameraType"
 * intent extra, lights its flash in torch mode through a repeating preview request, and after a
 * delay asks the user whether the flash lit. internalOnTestStart checks the permission and the
 * flash hardware, schedules the timers and opens the camera, and mStateCallback then builds the
 * capture session. testTimer or testTimerRunnable leads to DisplayTestMessage, which closes the
 * camera and starts alertTimer as the deadline for the answer. The test ends through
 * internalTestDone, internalOnTestCancel or the inherited TestDone; the first two report to
 * mDiagnosticsProxy, then run cleanup and finish.
 */
package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import androidx.core.content.PermissionChecker;
import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraFlashTest2 extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Static, so these executors are shared by every instance of the activity; timer carries
     * testTimer, timerRunnable carries the timeout task, and cleanup shuts each down and sets it
     * to null.
     */
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService startFlash;
    public static ScheduledExecutorService timerRunnable;

    /**
     * Set only when the question is shown, so a non-null value tells testTimerRunnable that it is
     * running as the answer deadline; internalOnTestStart resets it to null.
     */
    public ScheduledExecutorService alertTimer;
    public TextView header;

    /**
     * Set by mStateCallback and cleared by closeCamera; mSession is set only once the session has
     * been configured.
     */
    public CameraDevice mCameraDevice;

    // camera params
    public CaptureRequest.Builder mBuilder;
    public CameraCaptureSession mSession;

    public CameraManager manager;
    public TextView mTextStatus;

    /**
     * Delays in seconds actually scheduled for testTimerRunnable and testTimer (15 and 8 when the
     * JSON keys cannot be read); testTimerRunnable compares them to judge which timer was meant to
     * fire first.
     */
    public int timeout;
    public int testparam01;

    // timer task
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Fires after testParam01 seconds on timer; shutting down timerRunnable drops the
            // pending timeout task, so it cannot fail the test before the question is shown.
            timerRunnable.shutdownNow();
            DisplayTestMessage(true);
        }
    };
    /**
     * Makes internalOnTestCancel report CANCELED instead of ABORTED; set only when the permission
     * or the flash hardware is missing.
     */
    public boolean bIsTestCanceled = false;

    /**
     * Posts to the main looper because both timer tasks call this from executor threads; with
     * fBRes false the posted task does nothing.
     */
    private void DisplayTestMessage(final boolean fBRes) {
        final Context ctx = this;
        new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                if (fBRes) {
                    // Stops any timeout task still pending, whichever timer led here.
                    timerRunnable.shutdownNow();

                    try {
                        // Builds the two answer choices from the pass and fail captions, id 1 for
                        // pass and id 2 for fail; JSONObject.quote escapes each caption so that
                        // quotes inside it keep the JSON valid.
                        String jsonStr = "[" +
                                "{\"caption\" : " + JSONObject.quote(m_jsonTestParams.getString("passKey")) + ", \"id\" : \"1\"}," +
                                "{\"caption\" :" + JSONObject.quote(m_jsonTestParams.getString("failKey")) + ", \"id\" : \"2\"}]";

                        JSONArray array = new JSONArray(jsonStr);

                        ResponseCallback responseCallback = new ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject result) {
                                // Any id other than 1, including an unreadable one that leaves
                                // selection at 0, counts as a fail; the result goes to the
                                // inherited TestDone with timedOut false.
                                int selection = 0;
                                try{
                                    selection = Integer.parseInt(result.getString("id"));
                                }catch (Exception ex){
                                    Logger.error("[CameraFlashTest2] (DisplayTestMessage) [onResponse] Exception: " + ex);
                                }
                                boolean fPass = selection == 1;
                                TestDone(fPass, false);
                            }
                        };

                        // Created before askUser so that testTimerRunnable, run alertTimeout
                        // seconds later, finds alertTimer non-null and reports a timed-out fail;
                        // e.g. with alertTimeout 10, no answer within 10 seconds ends the test as
                        // "Timeout".
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);

                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
                                m_jsonTestParams.getString("askDescription"),
                                "normal",
                                array,
                                responseCallback,
                                ctx);
                        // Closing the device and session ends the repeating torch request, so the
                        // flash goes off while the question is open.
                        closeCamera();
                    } catch (Exception e) {
                        Logger.error("[CameraFlashTest2] (DisplayTestMessage) [mce_run] Exception: " + e);
                        // A failure reading a parameter or building the question ends the test as
                        // a fail that is not a timeout.
                        internalTestDone(false, false);
                    }
                }
            }
        });
    }

    /**
     * The null checks let this run again after the camera is already closed, as cleanup does after
     * DisplayTestMessage has closed it.
     */
    private void closeCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.close();
        }

        if (mSession!= null) {
            mSession.close();
        }

        mCameraDevice = null;
        mSession = null;
    }

    /**
     * Called from onOpened once mCameraDevice is set; the torch lights only after onConfigured
     * starts the repeating request.
     */
    private void createCaptureSession() {
        try {

            Logger.debug("createCaptureRequest");
            // step 1: create capture request builder
            mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // step 2: setup following parameters
            // CONTROL_AE_MODE = ON
            // FLASH_MODE = TORCH
            mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // In camera2, FLASH_MODE takes effect only when the AE mode is ON or OFF, not one of
            // the auto-flash modes; with TORCH the flash stays lit for as long as the request
            // repeats.
            mBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);

            // step 3: setup output surface for capture request builder
            List<Surface> outputSurfaces = new ArrayList<>();
            SurfaceTexture surfaceTexture = new SurfaceTexture(1);
            Size smallestSize = getSmallestSize(mCameraDevice.getId()); // get smallest size for current camera

            // The buffer size must be one the camera lists for SurfaceTexture output, or the
            // session cannot be configured; the smallest one keeps this undisplayed stream small.
            surfaceTexture.setDefaultBufferSize(smallestSize.getWidth(), smallestSize.getHeight());

            Surface surface = new Surface(surfaceTexture);
            outputSurfaces.add(surface);
            mBuilder.addTarget(surface);

            // step 4: create camera session
            mCameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    mSession = cameraCaptureSession;
                    // send repeating capture request
                    try {
                        // No capture callback or handler is passed, so capture results are
                        // ignored; the request keeps repeating until closeCamera closes the
                        // session.
                        mSession.setRepeatingRequest(mBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        Logger.error("[CameraFlashTest2][onConfigured] Exception: " + e);
                    }
                }

                // A failed configuration is ignored; the torch then stays off, while the scheduled
                // timers still lead to the question.
                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

                }
            }, null);
        } catch (CameraAccessException e) {
            Logger.error("[CameraFlashTest2][createCaptureRequest] Exception: " + e);
        }
    }

    /**
     * cameraType is the decimal text of a LENS_FACING value; only the first camera with that
     * facing is checked, and a missing match or any exception gives false, which makes
     * internalOnTestStart cancel with "Hardware isn't available".
     */
    private boolean deviceHasFlash(String cameraType) {
        try {
            int type = Integer.parseInt(cameraType);
            for (final String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                int cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cOrientation == type) {
                    return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            }
        }
        catch (Exception ex){
            Logger.error("[CameraFlashTest2] (deviceHasFlash) Exception: " + ex);
        }
        return false;
    }

    /**
     * Takes a size only when it is no larger in both width and height than the current choice,
     * e.g. 1920x1080, 640x480, 320x240 ends on 320x240; for sizes that cross, such as 640x480 then
     * 720x360, the earlier one stays chosen.
     */
    private Size getSmallestSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSize = map.getOutputSizes(SurfaceTexture.class);
        if (outputSize == null || outputSize.length == 0) {
            throw new IllegalStateException("Camera " + cameraId + "doesn't support any outputSize.");
        }
        Size chosen = outputSize[0];
        for (Size s : outputSize) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }

    private boolean hasCameraPermission() {
        int permission = PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * internalOnTestStart checks hasCameraPermission before reaching here; with a null handler,
     * mStateCallback runs on the looper of the calling thread.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(String cameraId) {
        try {
            manager.openCamera(cameraId, mStateCallback, null);
        } catch (CameraAccessException e) {
            Logger.error("[CameraFlashTest2] (openCamera) failed to open camera: " + e);
        }
    }

    // default texts and parameters of this test
    @Override
    public void InitTestDefaultParams() {
        // These defaults are separate from the 8 and 15 second fallbacks that internalOnTestStart
        // uses when reading testParam01 or timeout from m_jsonTestParams fails.
        super.InitTestDefaultParams();

        m_testTitleStr = getString(R.string.camera_flash_test_header);
        m_testInsturcionsStr = getString(R.string.camera_flash_tes_instructions);
        m_testAskTitle = getString(R.string.camera_flash_tes_askHeader);
        m_testDescriptionStr = getString(R.string.camera_flash_tes_description);
        m_testParam1 = 12;
        m_testTimeout = 10;
        m_alertTimeout = 10;
    }

    /**
     * Texts come from m_jsonTestParams; if either key fails, only a view that is still empty gets
     * the resource default, so a title already set from JSON is kept.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            Logger.error("[CameraFlashTest2] (OverrideTexts) Exception: " + e);
            if (header.getText().equals("")) header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals("")) mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    /**
     * Stops all four executors, which cancels their pending tasks, then closes the camera; both
     * result paths run this before finish.
     */
    public void cleanup(){
        if(timer != null) {
            timer.shutdownNow();
            timer = null;
        }

        if(alertTimer != null) {
            alertTimer.shutdownNow();
            alertTimer = null;
        }

        if(timerRunnable != null) {
            timerRunnable.shutdownNow();
            timerRunnable = null;
        }

        if(startFlash != null) {
            startFlash.shutdownNow();
            startFlash = null;
        }

        closeCamera();
    }

    @Override
    public void internalOnTestCancel() {
        m_bIsOnPauseCalledAfterTestDone = true;
        // bIsTestCanceled picks CANCELED for missing permission or flash and ABORTED otherwise,
        // e.g. the back key, leaving the app, or a camera disconnect or error; the last two report
        // the empty m_cancelMsg set at start.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));

        cleanup();
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        // Defaults come first, then the passed parameters, and only then the texts, which read
        // m_jsonTestParams.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        OverrideTexts();

        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";

        // Cleared so that the first run of testTimerRunnable counts as the test timeout, not as
        // the answer deadline.
        alertTimer = null;
        if (!hasCameraPermission()) {
            m_cancelMsg = "Missing Permission";
            bIsTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        Intent intent = getIntent();
        // The extra is compared with CameraCharacteristics LENS_FACING values, e.g.
        // LENS_FACING_FRONT is 0 and LENS_FACING_BACK is 1.
        final int cameraType = intent.getExtras().getInt("cameraType");

        boolean hasFlash = deviceHasFlash(String.valueOf(cameraType));
        if(hasFlash) {
            timer = Executors.newSingleThreadScheduledExecutor();
            startFlash = Executors.newSingleThreadScheduledExecutor();
            timerRunnable = Executors.newSingleThreadScheduledExecutor();

            // schedule test
            try {
                // If testParam01 is missing or not a number, getInt throws before scheduling, so
                // the catch schedules 8 seconds instead; testparam01 records the delay used.
                timer.schedule(testTimer, m_jsonTestParams.getInt("testParam01"), TimeUnit.SECONDS);
                testparam01 = m_jsonTestParams.getInt("testParam01");
            } catch (Exception ex) {
                Logger.error("[CameraFlashTest2] (internalOnTestStart) failed to schedule timer Exception: " + ex);
                timer.schedule(testTimer, 8, TimeUnit.SECONDS);
                testparam01 = 8;
            }

            try {
                // Example: timeout 15 and testParam01 12 lets testTimer fire first at 12 s and
                // cancel this task; with timeout 5 this task fires first at 5 s and shows the
                // question itself.
                timerRunnable.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
                timeout = m_jsonTestParams.getInt("timeout");
            } catch (Exception ex) {
                Logger.error("[CameraFlashTest2] (internalOnTestStart) failed to schedule timerRunnable Exception: " + ex);
                timerRunnable.schedule(testTimerRunnable, 15, TimeUnit.SECONDS);
                timeout = 15;
            }

            try {
                // Opens the first camera whose facing matches, the same one deviceHasFlash
                // checked; if none matches or the lookup throws, no camera opens but the scheduled
                // timers still lead to the question.
                for (final String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                    int cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);
                    boolean bCheckFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (cOrientation == cameraType) {
                        openCamera(cameraId);
                        return;
                    }
                }
                return;
            } catch (Exception ex) {
                Logger.error("[CameraFlashTest2] (internalOnTestStart) failed to get camera id Exception: " + ex);
            }
            return;
        }
        m_cancelMsg = "Hardware isn't available";
        bIsTestCanceled = true;
        internalOnTestCancel();
    }

    @Override
    public void internalTestDone(boolean res, boolean timedOut) {
        // Reports PASS, or FAIL with reason "Timeout" or "Test Failed", then stops the timers and
        // the camera before finishing.
        m_bIsOnPauseCalledAfterTestDone = true;
        if(res){
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
        }
        else{
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timedOut ? "Timeout" : "Test Failed"));
        }

        cleanup();
        finish();

    }

    @Override
    public void onBackPressed() {
        // bIsTestCanceled stays false, so the back key reports ABORTED; super is not called, so
        // the activity closes only through finish in internalOnTestCancel.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        // internalOnTestStart uses manager for the flash check and the camera lookup, so it is set
        // here first.
        manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        header = findViewById(R.id.generic_text_header);
        Typeface type = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(type);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

        // Missing or unreadable SVG assets are only logged; the test runs on without its images.
        try {
            ImageView imageView = findViewById(R.id.generic_icon);
            ImageView imageCamera = findViewById(R.id.generic_image_full);

            SvgDrawable svgIcon = m_ResourceLoader.GetSVGResourceFromDevice("iconcamera.svg");
            SvgDrawable svgCircle = m_ResourceLoader.GetSVGResourceFromDevice("cameraflash.svg");

            imageView.setImageDrawable(svgIcon.getDrawable());
            imageCamera.setImageDrawable(svgCircle.getDrawable());

            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageCamera.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Logger.error("[CameraFlashTest2] (onCreate) Exception: " + e);
        }

        // The views and manager are set up before signalling ready; internalOnTestStart relies on
        // both.
        mDiagnosticsProxy.ready();
    }

    public final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // A camera that opens after the test ended is closed at once, as cleanup has already run.
            if (isFinishing()) {
                camera.close();
                return;
            }
            // Must be stored before createCaptureSession, which reads mCameraDevice.
            mCameraDevice = camera;

            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Storing the device lets cleanup close it; the test then ends as ABORTED.
            mCameraDevice = camera;
            internalOnTestCancel();
        }

        @Override
        public void onError(CameraDevice camera, int i) {
            // Same as a disconnect: the error code is not used, and the test ends as ABORTED.
            mCameraDevice = camera;
            internalOnTestCancel();
        }
    };

    // fails on timeout unless the test timer fires first and no question is open yet
    public final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            if(timeout >= testparam01 || alertTimer != null) {
                internalTestDone(false, true);
                return;
            }
            // Reached only when this timeout is shorter than testparam01 and no question is open;
            // stopping timer keeps testTimer from showing the question a second time.
            timer.shutdownNow();
            DisplayTestMessage(true);
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item counts as handled without any action.
        return true;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // The inherited flag is set before cancelling, so leaving the app ends the test as
        // ABORTED.
        isOnUserLeaveHintCalled = true;
        internalOnTestCancel();
    }
}
