package com.dortatix.diagnostics.Camera.CameraUtils;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import androidx.core.content.PermissionChecker;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the camera test screens that ActivityLauncher names beside the flash and legacy picture
 * tests share: the start (permissions, then the camera, then the timeout and the preview on a
 * TextureView), the pass/fail question, and the end: PASS or FAIL, ABORTED on a cancel or Back,
 * CANCELED without a permission or the camera, each after release().
 */
public abstract class CameraScreen extends TestLibraryActivity implements DiagnosticsInterface, TextureView.SurfaceTextureListener {

    /** As the launcher sends it: 0 rear, 1 front. */
    public int mCameraType;
    /** The legacy camera, on the screens that use that API. */
    public Camera mCamera;
    public SurfaceTexture mTexture;
    public boolean mbTestStarted;
    public boolean mbFinishedCleanup;
    public static ScheduledExecutorService mTimeoutTimer;
    public static ScheduledExecutorService mAlertTimeoutTimer;

    public Runnable mTimeoutRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    /** Opens the camera that cameraType names; false when there is none that can do the test. */
    public abstract boolean openCamera();

    /** Shows the preview, once the test has started and the view's surface exists. */
    public abstract void startPreview();

    /** Lets go of the camera and whatever else the screen holds. */
    public abstract void release();

    /** Hands the preview view its surface listener. */
    public void openPreviewView(TextureView view) {
        view.setSurfaceTextureListener(this);
    }

    /** Opens the first legacy camera facing the way cameraType says; false when there is none. */
    public boolean openLegacyCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; mCamera == null && i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mCameraType) {
                try {
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    Logger.error("[" + getClass().getSimpleName() + "] (openLegacyCamera) Exception: " + e);
                }
            }
        }
        return mCamera != null;
    }

    public void closeLegacyCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                Logger.error("[" + getClass().getSimpleName() + "] (closeLegacyCamera) Exception: " + e);
            }
            mCamera = null;
        }
    }

    /** Starts the legacy camera's preview on the view; false while either is missing or when it fails (then CANCELED). */
    public boolean startLegacyPreview() {
        if (mbTestStarted && mTexture != null && mCamera != null) {
            try {
                mCamera.setPreviewTexture(mTexture);
                mCamera.startPreview();
                return true;
            } catch (Exception e) {
                Logger.error("[" + getClass().getSimpleName() + "] (startLegacyPreview) Exception: " + e);
                onCameraFailed();
            }
        }
        return false;
    }

    /** The camera could not be opened or configured, or it went away. */
    public void onCameraFailed() {
        finishCanceled("Hardware isn't available");
    }

    /** Starts the test with its parameters; false when it ended at once (then CANCELED). */
    public boolean startTest(JSONObject jsonTestParams, String... permissions) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                finishCanceled("Missing Permission");
                return false;
            }
        }
        if (!openCamera()) {
            finishCanceled("Hardware isn't available");
            return false;
        }
        mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
        mTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("timeout", m_testTimeout), TimeUnit.SECONDS);
        mbTestStarted = true;
        startPreview();
        return true;
    }

    /** The overall timeout gives way to the answer's. */
    public void askUserForResult() {
        try {
            mTimeoutTimer.shutdownNow();
            JSONArray responses = new JSONArray()
                    .put(new JSONObject().put("caption", m_jsonTestParams.optString("passKey")).put("id", "1"))
                    .put(new JSONObject().put("caption", m_jsonTestParams.optString("failKey")).put("id", "2"));
            mAlertTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
            mAlertTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("alertTimeout", 10), TimeUnit.SECONDS);
            mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.optString("askDescription"), "normal", responses,
                    response -> TestDone("1".equals(response.optString("id")), false), this);
        } catch (Exception e) {
            Logger.error("[" + getClass().getSimpleName() + "] (askUserForResult) Exception: " + e);
            TestDone(false, false);
        }
    }

    public void cleanup() {
        if (!mbFinishedCleanup) {
            mbFinishedCleanup = true;
            if (mTimeoutTimer != null) mTimeoutTimer.shutdownNow();
            if (mAlertTimeoutTimer != null) mAlertTimeoutTimer.shutdownNow();
            release();
        }
    }

    public void finishCanceled(String reason) {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason(reason));
        finish();
    }

    @Override
    public void internalTestDone(boolean bTestPass, boolean bTestTimeout) {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(bTestPass
                ? new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success")
                : new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(bTestTimeout ? "Timeout" : "Test Failed"));
        finish();
    }

    @Override
    public void internalOnTestCancel() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mTexture = surface;
        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
