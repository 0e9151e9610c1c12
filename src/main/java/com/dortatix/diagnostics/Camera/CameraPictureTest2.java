package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.Camera.CameraUtils.Camera2Preview;
import com.dortatix.diagnostics.Camera.CameraUtils.CameraScreen;
import com.dortatix.diagnostics.R;

import app.common.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * The picture test on the camera2 API, which ActivityLauncher starts above API 23: a preview of the
 * camera that cameraType names (0 rear, 1 front), a still picture taken with the capture button and
 * shown, then the pass/fail question. Without such a camera the test is CANCELED.
 */
public class CameraPictureTest2 extends CameraScreen implements Camera2Preview.Listener {

    public Camera2Preview mPreview;
    public ImageReader mImageReader;
    public ImageView mPictureView;
    public ImageButton mCaptureButton;
    public Button mDoneButton;
    public Bitmap mBitmap;
    public File mCurrentPictureFile;
    public boolean mbPictureTaken;

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.camera_picture_test_header);
        m_testInsturcionsStr = getString(R.string.camera_picture_test_instructions);
        m_testDescriptionStr = getString(R.string.camera_picture_test_description);
        m_testParam1 = getString(mCameraType == 1 ? R.string.camera_front_toast1 : R.string.camera_rear_instruction);
        m_testParam2 = getString(mCameraType == 1 ? R.string.camera_front_toast2 : R.string.camera_rear_toast1);
        m_testAskTitle = getString(mCameraType == 1 ? R.string.camera_picture_front_test_askHeader : R.string.camera_picture_rear_test_askHeader);
        m_testTimeout = 20;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_picture_test2);

        mCameraType = getIntent().getExtras().getInt("cameraType");
        mPictureView = (ImageView) findViewById(R.id.camera_picture_2);
        mCaptureButton = (ImageButton) findViewById(R.id.buttoncapture2);
        mDoneButton = (Button) findViewById(R.id.buttoncapture2_done);
        try {
            mCaptureButton.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icon_camera_24.svg").getDrawable());
            mCaptureButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Logger.error("[CameraPictureTest2] (onCreate) Exception: " + e);
        }
        mCaptureButton.setOnClickListener(v -> takePicture());
        mDoneButton.setOnClickListener(v -> askUserForResult());
        mPreview = new Camera2Preview(this, (TextureView) findViewById(R.id.camera_preview_texture2), mCameraType, this);

        mDiagnosticsProxy.ready();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        startTest(jsonTestParams, Manifest.permission.CAMERA);
        ((TextView) findViewById(R.id.toast1)).setText(m_jsonTestParams.optString("testParam01", ""));
        ((TextView) findViewById(R.id.toast2)).setText(m_jsonTestParams.optString("testParam02", ""));
    }

    @Override
    public boolean openCamera() {
        if (mPreview.cameraId == null) return false;
        try {
            // The first size that the camera offers for JPEG, as CameraPictureTest takes the first
            // supported picture size.
            Size size = mPreview.characteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG)[0];
            mImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            mImageReader.setOnImageAvailableListener(reader -> {
                Image image = reader.acquireLatestImage();
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                image.close();
                onPictureTaken(data);
            }, null);
            return true;
        } catch (Exception e) {
            Logger.error("[CameraPictureTest2] (openCamera) Exception: " + e);
            return false;
        }
    }

    @Override
    public void startPreview() {
        mPreview.show(CameraDevice.TEMPLATE_PREVIEW, mImageReader.getSurface());
    }

    @Override
    public void onSessionConfigured(CaptureRequest.Builder request) {
    }

    /** A still capture into the picture reader; a capture that cannot be sent fails the test. */
    public void takePicture() {
        if (mbPictureTaken || mPreview.session == null) return;
        mbPictureTaken = true;
        mCaptureButton.setEnabled(false);
        try {
            CaptureRequest.Builder still = mPreview.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            still.addTarget(mImageReader.getSurface());
            mPreview.session.capture(still.build(), null, null);
        } catch (Exception e) {
            Logger.error("[CameraPictureTest2] (takePicture) Exception: " + e);
            TestDone(false, false);
        }
    }

    /** Keeps the JPEG in a file, shows it in place of the preview, and offers Done. */
    public void onPictureTaken(byte[] data) {
        try {
            mCurrentPictureFile = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(mCurrentPictureFile)) {
                out.write(data);
            }
            mBitmap = BitmapFactory.decodeFile(mCurrentPictureFile.getAbsolutePath());
            mPictureView.setImageBitmap(mBitmap);
            mPictureView.setVisibility(View.VISIBLE);
            mPreview.session.stopRepeating();
        } catch (Exception e) {
            Logger.error("[CameraPictureTest2] (onPictureTaken) Exception: " + e);
        }
        ((TextView) findViewById(R.id.toast3)).setText(R.string.camera_front_toast3);
        mCaptureButton.setVisibility(View.GONE);
        mDoneButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void release() {
        mPreview.close();
        if (mImageReader != null) mImageReader.close();
        if (mCurrentPictureFile != null) mCurrentPictureFile.delete();
    }
}
