package com.dortatix.diagnostics.Camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.util.Size;
import android.view.TextureView;

import com.dortatix.diagnostics.Camera.CameraUtils.Camera2Preview;

/**
 * CameraVideoTest on the camera2 API, which ActivityLauncher starts above API 23: the camera's
 * frames go to the recorder's surface through a record request.
 */
public class CameraVideoTest2 extends CameraVideoTest implements Camera2Preview.Listener {

    public Camera2Preview mPreview;

    @Override
    public void openPreviewView(TextureView view) {
        mPreview = new Camera2Preview(this, view, mCameraType, this);
    }

    @Override
    public boolean openCamera() {
        return mPreview.cameraId != null;
    }

    @Override
    public void startPreview() {
        mPreview.show(CameraDevice.TEMPLATE_PREVIEW);
    }

    @Override
    public void setRecorderSources() {
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    }

    /** The smallest size the camera can record, as a short check clip needs no more. */
    @Override
    public void setRecorderSize() throws Exception {
        Size[] sizes = mPreview.characteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(MediaRecorder.class);
        Size chosen = sizes[0];
        for (Size size : sizes) {
            if (size.getWidth() * size.getHeight() < chosen.getWidth() * chosen.getHeight()) chosen = size;
        }
        mRecorder.setVideoSize(chosen.getWidth(), chosen.getHeight());
    }

    @Override
    public void record() {
        mPreview.show(CameraDevice.TEMPLATE_RECORD, mRecorder.getSurface());
    }

    @Override
    public void onSessionConfigured(CaptureRequest.Builder request) {
        if (mbRecording) {
            request.addTarget(mRecorder.getSurface());
            recordingStarted();
        }
    }

    @Override
    public void closeCamera() {
        if (mPreview != null) mPreview.close();
    }
}
