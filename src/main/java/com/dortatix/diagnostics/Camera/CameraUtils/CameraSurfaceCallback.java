package com.dortatix.diagnostics.Camera.CameraUtils;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import app.common.util.log.Logger;

/**
 * Gives a legacy camera its preview surface once the surface exists: a preview display set
 * before that must be set again. The owner starts and stops the preview itself.
 */
public class CameraSurfaceCallback implements SurfaceHolder.Callback {
    private Camera camera;

    public CameraSurfaceCallback(Camera camera) {
        this.camera = camera;
    }

    /** Null once the camera is released, so a later surface leaves it alone. */
    public void updateCallbackCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Logger.error("[CameraSurfaceCallback] (surfaceCreated) Exception: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
