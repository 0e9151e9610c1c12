package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.dortatix.diagnostics.Camera.CameraUtils.CameraScreen;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;

import app.common.util.log.Logger;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The video test on the legacy camera API, which ActivityLauncher starts up to API 23: a preview of
 * the camera that cameraType names (0 rear, 1 front), a clip of testParam01 seconds recorded with
 * sound once the user taps Record, the clip played back, then the pass/fail question after Done.
 * CameraVideoTest2 does the same on the camera2 API.
 */
public class CameraVideoTest extends CameraScreen {

    public Surface mPreviewSurface;
    public MediaRecorder mRecorder;
    public File mVideoFile;
    public TextView mInstructions;
    public Button mRecordButton;
    public Button mDoneButton;
    public VideoView mVideoView;
    public boolean mbRecording;
    public static ScheduledExecutorService mRecordTimer;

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
        startTest(jsonTestParams, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ((TextView) findViewById(R.id.generic_text_header)).setText(m_jsonTestParams.optString("testTitle"));
        mInstructions.setText(m_jsonTestParams.optString("testInstructions"));
    }

    @Override
    public boolean openCamera() {
        return openLegacyCamera();
    }

    @Override
    public void startPreview() {
        startLegacyPreview();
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
        closeLegacyCamera();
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

    @Override
    public void release() {
        if (mRecordTimer != null) mRecordTimer.shutdownNow();
        if (mRecorder != null) mRecorder.release();
        mRecorder = null;
        closeCamera();
        mVideoView.stopPlayback();
        if (mVideoFile != null) mVideoFile.delete();
    }
}
