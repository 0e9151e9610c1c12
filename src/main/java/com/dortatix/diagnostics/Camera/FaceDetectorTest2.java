package com.dortatix.diagnostics.Camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.view.TextureView;

import com.dortatix.diagnostics.Camera.CameraUtils.Camera2Preview;

import app.common.util.log.Logger;

/**
 * FaceDetectorTest on the camera2 API, which ActivityLauncher starts above API 23: the preview
 * request asks for the camera's best face detection mode, and each result's faces are counted.
 */
public class FaceDetectorTest2 extends FaceDetectorTest implements Camera2Preview.Listener {

    public Camera2Preview mPreview;
    public int mFaceDetectMode;

    public final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            onFaces(faces == null ? 0 : faces.length);
        }
    };

    @Override
    public void openPreviewView(TextureView view) {
        mPreview = new Camera2Preview(this, view, mCameraType, this);
        mPreview.captureCallback = mCaptureCallback;
    }

    @Override
    public boolean openCamera() {
        mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
        try {
            for (int mode : mPreview.characteristics().get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)) {
                mFaceDetectMode = Math.max(mFaceDetectMode, mode);
            }
        } catch (Exception e) {
            Logger.error("[FaceDetectorTest2] (openCamera) Exception: " + e);
        }
        return mFaceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
    }

    @Override
    public void startPreview() {
        mPreview.show(CameraDevice.TEMPLATE_PREVIEW);
    }

    @Override
    public void onSessionConfigured(CaptureRequest.Builder request) {
        request.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mFaceDetectMode);
    }

    @Override
    public void closeCamera() {
        if (mPreview != null) mPreview.close();
    }
}
