package com.dortatix.diagnostics.Camera.CameraUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;
import android.view.TextureView;

import app.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A camera2 preview on a TextureView for the camera test screens. It finds the camera that the
 * launcher's cameraType names (0 rear, 1 front), opens it once the screen asked for a preview and
 * the view's surface exists, and keeps a repeating request of the asked template running into the
 * view; the session also gets the screen's other surfaces (a picture reader, a recorder). The
 * callbacks come on the main thread.
 */
public class Camera2Preview implements TextureView.SurfaceTextureListener {
    public interface Listener {
        /** The session is configured: add targets or settings to the repeating request, sent next. */
        void onSessionConfigured(CaptureRequest.Builder request);

        /** The camera could not be opened or configured, or it went away. */
        void onCameraFailed();
    }

    public final CameraManager manager;
    /** Null when the device has no camera facing that way. */
    public final String cameraId;
    public final Listener listener;
    public CameraDevice device;
    public CameraCaptureSession session;
    public SurfaceTexture texture;
    public Surface previewSurface;
    /** Hears the results of the repeating request. */
    public CameraCaptureSession.CaptureCallback captureCallback;
    public int template = -1;
    public List<Surface> outputs;

    public Camera2Preview(Context context, TextureView view, int cameraType, Listener listener) {
        this.listener = listener;
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int facing = cameraType == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        String found = null;
        try {
            for (String id : manager.getCameraIdList()) {
                Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (found == null && lens != null && lens == facing) found = id;
            }
        } catch (Exception e) {
            Logger.error("[Camera2Preview] (Camera2Preview) Exception: " + e);
        }
        cameraId = found;
        view.setSurfaceTextureListener(this);
        if (view.isAvailable()) texture = view.getSurfaceTexture();
    }

    public CameraCharacteristics characteristics() throws Exception {
        return manager.getCameraCharacteristics(cameraId);
    }

    /** Runs a repeating request of this template into the view; the other surfaces join the session. */
    public void show(int template, Surface... others) {
        this.template = template;
        outputs = new ArrayList<>(Arrays.asList(others));
        if (device != null) {
            createSession();
        } else {
            open();
        }
    }

    @SuppressLint("MissingPermission")
    private void open() {
        if (texture == null || template < 0) return;
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    if (template < 0 || device != null) {
                        camera.close();
                        return;
                    }
                    device = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    listener.onCameraFailed();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    listener.onCameraFailed();
                }
            }, null);
        } catch (Exception e) {
            Logger.error("[Camera2Preview] (open) Exception: " + e);
            listener.onCameraFailed();
        }
    }

    private void createSession() {
        try {
            if (session != null) session.close();
            if (previewSurface != null) previewSurface.release();
            final Surface preview = previewSurface = new Surface(texture);
            List<Surface> all = new ArrayList<>(outputs);
            all.add(0, preview);
            device.createCaptureSession(all, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    try {
                        session = configured;
                        CaptureRequest.Builder request = device.createCaptureRequest(template);
                        request.addTarget(preview);
                        listener.onSessionConfigured(request);
                        session.setRepeatingRequest(request.build(), captureCallback, null);
                    } catch (Exception e) {
                        Logger.error("[Camera2Preview] (onConfigured) Exception: " + e);
                        listener.onCameraFailed();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    listener.onCameraFailed();
                }
            }, null);
        } catch (Exception e) {
            Logger.error("[Camera2Preview] (createSession) Exception: " + e);
            listener.onCameraFailed();
        }
    }

    public void close() {
        if (session != null) session.close();
        if (device != null) device.close();
        if (previewSurface != null) previewSurface.release();
        previewSurface = null;
        session = null;
        device = null;
        template = -1;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        texture = surface;
        if (device == null) open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        texture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
