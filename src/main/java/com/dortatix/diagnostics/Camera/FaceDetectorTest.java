package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;
import android.widget.TextView;

import com.dortatix.diagnostics.Camera.CameraUtils.CameraScreen;
import com.dortatix.diagnostics.R;

import app.common.util.log.Logger;

import org.json.JSONObject;

/**
 * The face detector test on the legacy camera API, which ActivityLauncher starts up to API 23: a
 * preview of the camera that cameraType names (0 rear, 1 front) with the camera's face detection
 * on; it passes as soon as the camera reports a face and fails when none is seen before the
 * timeout. A camera without face detection, or none at all, cancels it. FaceDetectorTest2 does the
 * same on the camera2 API.
 */
public class FaceDetectorTest extends CameraScreen {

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
        startTest(jsonTestParams, Manifest.permission.CAMERA);
        ((TextView) findViewById(R.id.generic_text_header)).setText(m_jsonTestParams.optString("testTitle"));
        ((TextView) findViewById(R.id.generic_text_instructions)).setText(m_jsonTestParams.optString("testInstructions"));
    }

    /** The first camera facing the way cameraType says, if it can find faces. */
    @Override
    public boolean openCamera() {
        return openLegacyCamera() && mCamera.getParameters().getMaxNumDetectedFaces() > 0;
    }

    /** Face detection runs on a started preview. */
    @Override
    public void startPreview() {
        if (startLegacyPreview()) {
            try {
                mCamera.setFaceDetectionListener(mFaceListener);
                mCamera.startFaceDetection();
            } catch (Exception e) {
                Logger.error("[FaceDetectorTest] (startPreview) Exception: " + e);
                onCameraFailed();
            }
        }
    }

    public void closeCamera() {
        closeLegacyCamera();
    }

    @Override
    public void release() {
        closeCamera();
    }
}
