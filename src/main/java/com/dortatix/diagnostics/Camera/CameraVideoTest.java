package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.PermissionChecker;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The video test on the legacy camera API, which ActivityLauncher starts up to API 23: a preview of
 * the camera that cameraType names (0 rear, 1 front), a clip of testParam01 seconds recorded with
 * sound once the user taps Record, the clip played back, then the pass/fail question. Without such
 * a camera, or without the camera and microphone permissions, the test is CANCELED.
 * CameraVideoTest2 does the same on the camera2 API.
 */
public class CameraVideoTest extends TestLibraryActivity implements DiagnosticsInterface, TextureView.SurfaceTextureListener {

    public int mCameraType;
    public Camera mCamera;
    public SurfaceTexture mTexture;
    public Surface mPreviewSurface;
    public MediaRecorder mRecorder;
    public File mVideoFile;
    public TextView mInstructions;
    public Button mRecordButton;
    public Button mDoneButton;
    public VideoView mVideoView;
    public boolean mbTestStarted;
    public boolean mbRecording;
    public boolean mbFinishedCleanup;
    public static ScheduledExecutorService mTimeoutTimer;
    public static ScheduledExecutorService mRecordTimer;
    public static ScheduledExecutorService mAlertTimeoutTimer;

    public Runnable mTimeoutRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    public Runnable mStopRecordingRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            runOnUiThread(CameraVideoTest.this::stopRecording);
        }
    };

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.title_activity_camera_video_test);
        m_testInsturcionsStr = getString(R.string.camera_video_rear_toast1_1);
        m_testAskTitle = getString(mCameraType == 1 ? R.string.camera_video_front_test_askHeader : R.string.camera_video_rear_test_askHeader);
        m_testDescriptionStr = getString(R.string.camera_video_rear_test_askdescription);
        // The length of the clip, in seconds.
        m_testParam1 = 5;
        m_testTimeout = 40;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_video_test);

        mCameraType = getIntent().getExtras().getInt("cameraType");
        TextView header = (TextView) findViewById(R.id.generic_text_header);
        Typeface face = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(face);
        mInstructions = (TextView) findViewById(R.id.generic_text_instructions);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mRecordButton = (Button) findViewById(R.id.captrueVideoButton);
        mDoneButton = (Button) findViewById(R.id.captrueVideoButton2);
        mRecordButton.setOnClickListener(v -> startRecording());
        mDoneButton.setOnClickListener(v -> askUserForResult());
        openPreviewView((TextureView) findViewById(R.id.camera_preview_texture_video));

        mDiagnosticsProxy.ready();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        ((TextView) findViewById(R.id.generic_text_header)).setText(m_jsonTestParams.optString("testTitle"));
        mInstructions.setText(m_jsonTestParams.optString("testInstructions"));
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";

        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            finishCanceled("Missing Permission");
            return;
        }
        if (!openCamera()) {
            finishCanceled("Hardware isn't available");
            return;
        }
        mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
        mTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("timeout", 40), TimeUnit.SECONDS);
        mbTestStarted = true;
        startPreview();
    }

    /** Hands the preview view its surface listener. */
    public void openPreviewView(TextureView view) {
        view.setSurfaceTextureListener(this);
    }

    /** Opens the first camera facing the way cameraType says; false when there is none. */
    public boolean openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; mCamera == null && i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mCameraType) {
                try {
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    Logger.error("[CameraVideoTest] (openCamera) Exception: " + e);
                }
            }
        }
        return mCamera != null;
    }

    /** Shows the preview once the test has started and the view's surface exists. */
    public void startPreview() {
        if (mbTestStarted && mTexture != null && mCamera != null) {
            try {
                mCamera.setPreviewTexture(mTexture);
                mCamera.startPreview();
            } catch (Exception e) {
                Logger.error("[CameraVideoTest] (startPreview) Exception: " + e);
                finishCanceled("Hardware isn't available");
            }
        }
    }

    /** The recorder takes the camera's pictures and the camcorder microphone. */
    public void setRecorderSources() {
        mCamera.unlock();
        mRecorder.setCamera(mCamera);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setPreviewDisplay(mPreviewSurface = new Surface(mTexture));
    }

    /** The legacy camera gives the recorder its own picture size. */
    public void setRecorderSize() throws Exception {
    }

    /** Starts the prepared recorder; the camera2 version first sends the camera's frames to it. */
    public void record() {
        recordingStarted();
    }

    public void closeCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                Logger.error("[CameraVideoTest] (closeCamera) Exception: " + e);
            }
            mCamera = null;
        }
        if (mPreviewSurface != null) mPreviewSurface.release();
        mPreviewSurface = null;
    }

    public void startRecording() {
        if (mbRecording || !mbTestStarted) return;
        try {
            mVideoFile = new File(getFilesDir(), System.currentTimeMillis() + ".mp4");
            mRecorder = new MediaRecorder();
            setRecorderSources();
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mVideoFile.getAbsolutePath());
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            setRecorderSize();
            mRecorder.prepare();
            mbRecording = true;
            mRecordButton.setVisibility(View.GONE);
            record();
        } catch (Exception e) {
            Logger.error("[CameraVideoTest] (startRecording) Exception: " + e);
            TestDone(false, false);
        }
    }

    public void recordingStarted() {
        mRecorder.start();
        mInstructions.setText(R.string.camera_video_rear_toast1_2);
        mRecordTimer = Executors.newSingleThreadScheduledExecutor();
        mRecordTimer.schedule(mStopRecordingRunnable, m_jsonTestParams.optInt("testParam01", 5), TimeUnit.SECONDS);
    }

    /** Ends the clip and plays it back; a recorder that got no data fails the test. */
    public void stopRecording() {
        if (!mbRecording || m_bTestDoneCalled) return;
        mbRecording = false;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            Logger.error("[CameraVideoTest] (stopRecording) Exception: " + e);
            TestDone(false, false);
            return;
        }
        mRecorder.release();
        mRecorder = null;
        closeCamera();
        mInstructions.setText(R.string.camera_video_rear_toast2);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setVideoPath(mVideoFile.getAbsolutePath());
        mVideoView.start();
        mDoneButton.setVisibility(View.VISIBLE);
    }

    private void askUserForResult() {
        try {
            mTimeoutTimer.shutdownNow();
            JSONArray responses = new JSONArray("[{\"caption\" : " + m_jsonTestParams.optString("passKey") + ", \"id\" : \"1\"},{\"caption\" :" + m_jsonTestParams.optString("failKey") + ", \"id\" : \"2\"}]");
            mAlertTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
            mAlertTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("alertTimeout", 10), TimeUnit.SECONDS);
            mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.optString("askDescription"), "normal", responses,
                    response -> TestDone("1".equals(response.optString("id")), false), this);
        } catch (Exception e) {
            Logger.error("[CameraVideoTest] (askUserForResult) Exception: " + e);
        }
    }

    public void cleanup() {
        if (!mbFinishedCleanup) {
            mbFinishedCleanup = true;
            if (mTimeoutTimer != null) mTimeoutTimer.shutdownNow();
            if (mRecordTimer != null) mRecordTimer.shutdownNow();
            if (mAlertTimeoutTimer != null) mAlertTimeoutTimer.shutdownNow();
            if (mRecorder != null) mRecorder.release();
            mRecorder = null;
            closeCamera();
            mVideoView.stopPlayback();
            if (mVideoFile != null) mVideoFile.delete();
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
