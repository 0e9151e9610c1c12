package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;
import android.widget.TextView;

import androidx.core.content.PermissionChecker;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The face detector test on the legacy camera API, which ActivityLauncher starts up to API 23: a
 * preview of the camera that cameraType names (0 rear, 1 front) with the camera's face detection
 * on; it passes as soon as the camera reports a face and fails when none is seen before the
 * timeout. A camera without face detection, or none at all, cancels it. FaceDetectorTest2 does the
 * same on the camera2 API.
 */
public class FaceDetectorTest extends TestLibraryActivity implements DiagnosticsInterface, TextureView.SurfaceTextureListener {

    public int mCameraType;
    public Camera mCamera;
    public SurfaceTexture mTexture;
    public boolean mbTestStarted;
    public boolean mbFinishedCleanup;
    public static ScheduledExecutorService mTimeoutTimer;

    public Runnable mTimeoutRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    public Camera.FaceDetectionListener mFaceListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            onFaces(faces == null ? 0 : faces.length);
        }
    };

    /** Called with the number of faces in each frame the camera looked at. */
    public void onFaces(int count) {
        if (count > 0) TestDone(true, false);
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.face_detector_test_header);
        m_testInsturcionsStr = getString(R.string.face_detector_test_instructions);
        m_testTimeout = 20;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.face_detector_test);

        mCameraType = getIntent().getExtras().getInt("cameraType");
        TextView header = (TextView) findViewById(R.id.generic_text_header);
        Typeface face = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(face);
        openPreviewView((TextureView) findViewById(R.id.texture));

        mDiagnosticsProxy.ready();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        ((TextView) findViewById(R.id.generic_text_header)).setText(m_jsonTestParams.optString("testTitle"));
        ((TextView) findViewById(R.id.generic_text_instructions)).setText(m_jsonTestParams.optString("testInstructions"));
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";

        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finishCanceled("Missing Permission");
            return;
        }
        if (!openCamera()) {
            finishCanceled("Hardware isn't available");
            return;
        }
        mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
        mTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("timeout", 20), TimeUnit.SECONDS);
        mbTestStarted = true;
        startPreview();
    }

    public void openPreviewView(TextureView view) {
        view.setSurfaceTextureListener(this);
    }

    /** Opens the first camera facing the way cameraType says; false when there is none or it cannot find faces. */
    public boolean openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; mCamera == null && i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mCameraType) {
                try {
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    Logger.error("[FaceDetectorTest] (openCamera) Exception: " + e);
                }
            }
        }
        return mCamera != null && mCamera.getParameters().getMaxNumDetectedFaces() > 0;
    }

    /** Face detection runs on a started preview, once the test has started and the view's surface exists. */
    public void startPreview() {
        if (mbTestStarted && mTexture != null && mCamera != null) {
            try {
                mCamera.setPreviewTexture(mTexture);
                mCamera.startPreview();
                mCamera.setFaceDetectionListener(mFaceListener);
                mCamera.startFaceDetection();
            } catch (Exception e) {
                Logger.error("[FaceDetectorTest] (startPreview) Exception: " + e);
                finishCanceled("Hardware isn't available");
            }
        }
    }

    public void closeCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                Logger.error("[FaceDetectorTest] (closeCamera) Exception: " + e);
            }
            mCamera = null;
        }
    }

    public void cleanup() {
        if (!mbFinishedCleanup) {
            mbFinishedCleanup = true;
            if (mTimeoutTimer != null) mTimeoutTimer.shutdownNow();
            closeCamera();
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
