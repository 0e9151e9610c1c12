package com.dortatix.diagnostics.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.dortatix.diagnostics.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testing.DiagnosticsSession;
import testing.Phone;
import testing.PhoneParts;

/** The camera screens, each started as ActivityLauncher starts it and driven through the camera shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneParts.Camera2Device.class, PhoneParts.Camera2Session.class, PhoneParts.Picture.class})
public class CameraScreensTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    static <T extends Activity> DiagnosticsSession<T> run(Class<T> type, int cameraType, String params) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("cameraType", cameraType);
        return DiagnosticsSession.start(type, new JSONObject(params), extras, screen -> { });
    }

    @Test
    @Config(shadows = {PhoneParts.LegacyCamera.class, PhoneParts.Camera2Device.class})
    public void flashLightsTheTorchAsksAndReleasesTheCamera() throws Exception {
        PhoneParts.legacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        DiagnosticsSession<CameraFlashTest> noFlash = run(CameraFlashTest.class, 0, "{}");
        assertEquals("canceled", noFlash.result().getString("result"));
        assertEquals("Hardware isn't available", noFlash.result().getString("reason"));
        assertTrue(PhoneParts.LegacyCamera.last.isReleased());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        DiagnosticsSession<CameraFlashTest> test = run(CameraFlashTest.class, 0, "{'testParam01': 1}");
        Camera camera = test.screen.m_cam;
        Phone.idleUntil(() -> !test.sent.isEmpty());
        assertEquals("torch", camera.getParameters().getFlashMode());
        test.answer("1");
        assertEquals("pass", test.result().getString("result"));
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(PhoneParts.LegacyCamera.last.isReleased());

        DiagnosticsSession<CameraFlashTest> back = run(CameraFlashTest.class, 0, "{}");
        PhoneParts.LegacyCamera lit = PhoneParts.LegacyCamera.last;
        // Back is pressed once the torch is on; the torch task still using the camera races the release.
        Phone.idleUntil(lit::isPreviewing);
        back.screen.onBackPressed();
        assertEquals("aborted", back.result().getString("result"));
        assertTrue(PhoneParts.LegacyCamera.last.isReleased());
    }

    @Test
    public void flash2KeepsATorchRequestRunningUntilTheAnswer() throws Exception {
        PhoneParts.camera2("0", CameraCharacteristics.LENS_FACING_FRONT, false, new int[]{0});
        JSONObject noFlash = run(CameraFlashTest2.class, 1, "{}").result();
        assertEquals("canceled", noFlash.getString("result"));
        assertEquals("Hardware isn't available", noFlash.getString("reason"));

        PhoneParts.camera2("1", CameraCharacteristics.LENS_FACING_BACK, true, new int[]{0});
        DiagnosticsSession<CameraFlashTest2> test = run(CameraFlashTest2.class, 1, "{'testParam01': 1}");
        Phone.idleUntil(() -> test.screen.mSession != null);
        assertEquals("1", test.screen.mCameraDevice.getId());
        test.answer("1");
        assertEquals("pass", test.result().getString("result"));

        DiagnosticsSession<CameraFlashTest2> back = run(CameraFlashTest2.class, 1, "{}");
        back.screen.onBackPressed();
        assertEquals("aborted", back.result().getString("result"));
        assertEquals("Back key pressed", back.result().getString("reason"));
    }

    @Test
    public void picture2TakesAStillPictureShowsItAndFailsOnNo() throws Exception {
        JSONObject noCamera = run(CameraPictureTest2.class, 1, "{}").result();
        assertEquals("canceled", noCamera.getString("result"));
        assertEquals("Hardware isn't available", noCamera.getString("reason"));

        PhoneParts.camera2("0", CameraCharacteristics.LENS_FACING_BACK, false, new int[]{0});
        DiagnosticsSession<CameraPictureTest2> test = run(CameraPictureTest2.class, 0, "{}");
        Phone.idleUntil(() -> test.screen.mPreview.session != null);
        test.screen.findViewById(R.id.buttoncapture2).performClick();
        Phone.idleUntil(() -> test.screen.mBitmap != null);
        assertEquals(4, test.screen.mBitmap.getWidth());
        test.screen.findViewById(R.id.buttoncapture2_done).performClick();
        test.answer("2");
        assertEquals("Test Failed", test.result().getString("reason"));
        assertFalse(test.screen.mCurrentPictureFile.exists());
    }

    /** Runs a video screen from its preview to the answer: Record, the clip of testParam01 seconds, Done. */
    static JSONObject recordAndAnswer(DiagnosticsSession<? extends CameraVideoTest> test, String answer) throws Exception {
        test.screen.findViewById(R.id.captrueVideoButton).performClick();
        Phone.idleUntil(() -> test.screen.mbRecording);
        String recording = ((TextView) test.screen.findViewById(R.id.generic_text_instructions)).getText().toString();
        assertEquals(test.screen.getString(R.string.camera_video_rear_toast1_2), recording);
        Phone.idleUntil(() -> test.screen.mDoneButton.getVisibility() == View.VISIBLE);
        assertTrue(test.screen.mVideoFile.exists() || test.screen.mVideoView.getVisibility() == View.VISIBLE);
        test.screen.mDoneButton.performClick();
        test.answer(answer);
        return test.result();
    }

    @Test
    @Config(shadows = {PhoneParts.LegacyCamera.class, PhoneParts.Camera2Device.class})
    public void videoRecordsAClipAndPlaysItBack() throws Exception {
        assertEquals("canceled", run(CameraVideoTest.class, 1, "{}").result().getString("result"));
        PhoneParts.legacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        DiagnosticsSession<CameraVideoTest> test = run(CameraVideoTest.class, 0, "{'testParam01': 1}");
        assertEquals("pass", recordAndAnswer(test, "1").getString("result"));
        assertTrue(PhoneParts.LegacyCamera.last.isReleased());
    }

    @Test
    public void video2RecordsThroughARecordRequest() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("Missing Permission", run(CameraVideoTest2.class, 1, "{}").result().getString("reason"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PhoneParts.camera2("0", CameraCharacteristics.LENS_FACING_FRONT, false, new int[]{0});
        DiagnosticsSession<CameraVideoTest2> test = run(CameraVideoTest2.class, 1, "{'testParam01': 1}");
        assertEquals("fail", recordAndAnswer(test, "2").getString("result"));
    }

    @Test
    @Config(shadows = {PhoneParts.LegacyCamera.class, PhoneParts.Camera2Device.class})
    public void faceDetectorPassesOnTheFirstFaceAndFailsWhenNoneComes() throws Exception {
        PhoneParts.legacyCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        DiagnosticsSession<FaceDetectorTest> test = run(FaceDetectorTest.class, 1, "{}");
        assertTrue(PhoneParts.LegacyCamera.last.isPreviewing());
        // What the camera reports to the listener that the screen gave it.
        test.screen.mFaceListener.onFaceDetection(new Camera.Face[0], null);
        test.screen.mFaceListener.onFaceDetection(new Camera.Face[]{new Camera.Face()}, null);
        assertEquals("pass", test.result().getString("result"));

        DiagnosticsSession<FaceDetectorTest> none = run(FaceDetectorTest.class, 1, "{'timeout': 1}");
        assertEquals("Timeout", none.result().getString("reason"));
    }

    @Test
    public void faceDetector2CountsTheFacesInEachResult() throws Exception {
        PhoneParts.camera2("0", CameraCharacteristics.LENS_FACING_BACK, false, new int[]{0});
        assertEquals("Hardware isn't available", run(FaceDetectorTest2.class, 0, "{}").result().getString("reason"));

        PhoneParts.camera2("1", CameraCharacteristics.LENS_FACING_FRONT, false, new int[]{0, 1});
        DiagnosticsSession<FaceDetectorTest2> test = run(FaceDetectorTest2.class, 1, "{}");
        Phone.idleUntil(() -> test.screen.mPreview.session != null);
        // the first frame had no face; the next one, 200 ms on, has the user's
        assertNull(test.result);
        PhoneParts.Camera2Session.faces = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("pass", test.result().getString("result"));
    }

    @Test
    @Config(shadows = {PhoneParts.LegacyCamera.class, PhoneParts.Camera2Device.class})
    public void pictureIsTakenShownAndJudged() throws Exception {
        JSONObject noCamera = run(CameraPictureTest.class, 0, "{}").result();
        assertEquals("canceled", noCamera.getString("result"));

        PhoneParts.legacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        DiagnosticsSession<CameraPictureTest> test = run(CameraPictureTest.class, 0, "{}");
        SurfaceHolder holder = test.screen.mPreview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(test.screen.mPreview).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
        assertTrue(PhoneParts.LegacyCamera.last.isPreviewing());
        test.screen.findViewById(R.id.buttoncapture).performClick();
        assertEquals(4, test.screen.mBitmap.getWidth());
        test.screen.findViewById(R.id.buttoncapture_done).performClick();
        test.answer("1");
        assertEquals("pass", test.result().getString("result"));
        assertFalse(test.screen.mCurrentPictureFile.exists());
        assertTrue(PhoneParts.LegacyCamera.last.isReleased());
    }
}
