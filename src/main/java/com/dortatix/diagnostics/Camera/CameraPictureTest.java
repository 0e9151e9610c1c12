/*
 * Runs an interactive camera check: it opens the camera whose id comes from the "cameraType"
 * extra, shows a live preview, lets the user take one picture, shows that picture, then asks the
 * user whether it looked right. The outcome goes to mDiagnosticsProxy as pass, fail, timeout,
 * abort or cancel. onCreate opens the camera and adds a CameraPreview, whose surfaceCreated picks
 * a focus mode, starts the preview and calls startTestRoutine to wire up the capture and done
 * buttons. The done button or a "displayCameraMessage" broadcast stops the overall timeout and
 * calls askUserForResult, which starts a second timeout for the answer. Every ending path runs
 * cleanup, which runs once and stops timers, deletes the saved picture, unregisters the receiver
 * and releases the camera.
 */
package com.dortatix.diagnostics.Camera;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.common.util.log.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraPictureTest extends TestLibraryActivity implements DiagnosticsInterface {

    public Context mContext;
    /**
     * Cached camera parameters, refreshed in onCreate, startTestRoutine and handleZoom;
     * onTouchEvent reads zoom support from this copy.
     */
    public Camera.Parameters mnCameraParameters;
    public Camera mCamera;
    /**
     * Camera id taken from the "cameraType" intent extra and passed to Camera.open and
     * getCameraInfo; InitTestDefaultParams treats 1 as the front camera.
     */
    public int mCameraType;
    public ImageView mPictureView;
    public FrameLayout mPreviewLayout;
    public SurfaceView mPreview;
    /**
     * Hint toast built from testParam01; being static, it is shared by every instance of this
     * class.
     */
    public static Toast mToast;
    /**
     * Re-shows the hint toast every 100 ms for 4 seconds so it stays on screen.
     */
    public CountDownTimer mToastTimer;
    public CountDownTimer mToastTimer2;
    public String mstrToastText;
    public Bitmap mBitmap;
    /**
     * Set after a capture attempt; from then on it blocks tap autofocus, pinch zoom of the preview
     * and any second capture.
     */
    public boolean mbPictureTaken;
    public boolean mbReviewingImage;
    public Matrix mMatrix;
    public float mScaleFactor;
    /**
     * Finger spacing from the previous two-finger move event; it starts at 0, so the first pinch
     * event always counts as spreading and zooms in one step.
     */
    public float mDist;
    public ScaleGestureDetector mScaleDetectorBitmap;
    public ScaleGestureDetector mScaleDetector;
    public RelativeLayout layoutSkip;
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Once true, cleanup does nothing, so the repeated calls from internalTestDone,
     * internalOnPause and onDestroy do no extra work.
     */
    public boolean mbFinishedCleanup;
    /**
     * Overall test timeout, created in internalOnTestStart and stopped when the user reaches the
     * result question.
     */
    public ScheduledExecutorService mTimeoutTimer;
    /**
     * Timeout for answering the pass/fail question; it runs the same mTimeoutRunnable as the
     * overall timer.
     */
    public ScheduledExecutorService mAlertTimeoutTimer;
    /**
     * Last JPEG written by mPictureCallback; cleanup deletes it.
     */
    public File mCurrentPictureFile;

    //Private functions
    private File getOutputMediaFile() {
        // Builds a path in the app's private files directory, named by the current time in
        // milliseconds, such as "<millis>.jpg"; the file is created only when the picture callback
        // writes to it, and two calls in the same millisecond give the same path.
        String path = getFilesDir().getAbsolutePath();
        String sep = File.separator;

        String name = Long.toString(System.currentTimeMillis());
        path = path + sep + name + ".jpg";

        File mediaFile;
        mediaFile = new File(path);

        return mediaFile;
    }

    private void finishHardwareIsntAvailable() {
        // Ends the test as CANCELED instead of FAIL; cleanup has already released the camera when
        // it runs for the first time, so the later release call usually finds mCamera null.
        cleanup();

        if (mDiagnosticsProxy != null) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED)
                    .reason("Hardware isn't available"));
        }

        releaseCameraAndPreview();
        finish();
    }

    //Take care of catching and limiting zoom
    private float getFingerSpacing(MotionEvent event) {
        // Euclidean distance between the first two pointers, for example (0,0) and (30,40) give
        // 50; callers must make sure two pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Moves zoom one level per move event, up when fingers spread and down when they pinch,
     * clamped to the range 0 to getMaxZoom(); equal spacing leaves the level unchanged but still
     * writes the parameters.
     */
    private void handleZoom(MotionEvent event) {
        if (mCamera != null) {
            mnCameraParameters = mCamera.getParameters();
            if (mnCameraParameters != null) {
                int more_zoom = mnCameraParameters.getMaxZoom();
                int current_zoom = mnCameraParameters.getZoom();
                float newDist = getFingerSpacing(event);
                if (newDist > mDist) {
                    if (current_zoom < more_zoom) current_zoom++;
                } else if (newDist < mDist) {
                    if (current_zoom > 0) current_zoom--;
                }
                // Stored so the next move event compares against this spacing instead of the first
                // one.
                mDist = newDist;
                mnCameraParameters.setZoom(current_zoom);
                mCamera.setParameters(mnCameraParameters);
            }
        }
    }

    //Camera Helpers
    private void releaseCameraAndPreview() {
        // Each step has its own try, so a failed stopPreview still lets release run; mCamera is
        // cleared only when release succeeds.
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.v("MCELog", "Failed releasing Camera Preview");
            }

            try {
                mCamera.release();
                mCamera = null;
            } catch (Exception e) {
                Log.v("MCELog", "Failed releasing Camera Object");
            }
        }
    }

    @TargetApi(value = 9)
    private boolean safeCameraOpen(int cameraType) {
        // Any camera still held is released first, because Camera.open fails while another handle
        // is open; true means open succeeded, even if the later orientation setup throws.
        boolean qOpened = false;

        try {
            releaseCameraAndPreview();
            mCamera = Camera.open(cameraType);

            if (mCamera != null) {
                qOpened = true;
            }

            if (qOpened) {
                setCameraDisplayOrientation();
            }

        } catch (Exception e) {
            Log.v("MCELog", "Failed Opening Camera Object");
        }

        Log.v("MCELog", "Opening Camera: " + cameraType + " , Result: " + qOpened);

        return qOpened;
    }

    private void askUserForResult(final boolean broadcastResult) {
        runOnUiThread(new MCERunnable(mThrowableHandler) {

            @Override
            public void mce_run() {
                // With false nothing happens, because the whole body sits behind this flag.
                if (broadcastResult) {
                    try {
                        // Two answer buttons: id "1" carries the pass caption and id "2" the fail
                        // caption; JSONObject.quote escapes the captions so they cannot break the
                        // JSON text.
                        JSONArray responses = new JSONArray("[{\"caption\" : " + JSONObject.quote(m_jsonTestParams.optString("passKey")) + ", \"id\" : \"1\"},{\"caption\" :" + JSONObject.quote(m_jsonTestParams.optString("failKey")) + ", \"id\" : \"2\"}]");
                        ResponseCallback r = new ResponseCallback() {

                            @Override
                            public void onResponse(JSONObject jsonObject) {

                                // A missing or non-numeric id falls back to 0, which counts as a
                                // failure.
                                int response = 0;
                                try {
                                    response = Integer.parseInt(jsonObject.getString("id"));
                                } catch (Exception e) {
                                    response = 0;
                                }

                                boolean bHaveResult = false;

                                if (response == 1) {
                                    bHaveResult = true;
                                }

                                // Only id 1 passes; id 2 or anything else reports "Test Failed"
                                // without the timeout flag.
                                internalTestDone(bHaveResult, false);
                            }


                        };

                        // Any earlier alert timer is stopped first, so only one answer timeout is
                        // pending at a time.
                        if (mAlertTimeoutTimer != null) {
                            mAlertTimeoutTimer.shutdownNow();
                        }
                        mAlertTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
                        if (mAlertTimeoutTimer != null) {
                            // Default of 10 seconds; if it runs out before an answer,
                            // mTimeoutRunnable reports a failure with reason "Timeout".
                            mAlertTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("alertTimeout", 10), TimeUnit.SECONDS);
                        }

                        // askTitle is required because getString throws when it is missing, while
                        // askDescription falls back to empty; a throw here lands in the catch
                        // below.
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.optString("askDescription"), "normal", responses, r, mContext);
                    } catch (Exception e) {
                        // The overall timeout is already stopped, so the test ends here.
                        internalTestDone(false, false);
                    }
                }
            }
        });
    }

    /**
     * Preview surface; camera work in this test starts only once its surface exists, through
     * surfaceCreated.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

        public CameraPreview(Context context) {
            super(context);
            Log.v("MCELog", "In Constructor");

            // SurfaceHolder callback
            getHolder().addCallback(this);

            // Older Android versions need this buffer type for a camera preview surface; newer
            // versions set it on their own.
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        //SurfaceHolder.Callback interface
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Re-attaches the preview to the holder and restarts it whenever the surface size or
            // format changes.
            try {
                if (mCamera != null) {
                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                }
            } catch (Exception e) {
                Log.v("MCELog", "Exception here");
            }
            invalidate();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Focus mode priority is auto, then infinity, then fixed; for a supported list [fixed,
            // auto] the loop sets both flags and auto is chosen. If reading the list throws, all
            // flags stay false and the focus mode is left as it was.
            boolean FailedOpening = false;

            try {

                if (mCamera != null) {

                    boolean auto = false;
                    boolean infinity = false;
                    boolean fixed = false;

                    try {
                        Camera.Parameters params = mCamera.getParameters();
                        List<String> focusModes = params.getSupportedFocusModes();

                        Iterator<String> focusModes_Iter = focusModes.iterator();

                        String focus = null;
                        while (focusModes_Iter.hasNext()) {
                            focus = focusModes_Iter.next();

                            if (focus.equals("auto")) {
                                auto = true;
                            } else if (focus.equals("fixed")) {
                                fixed = true;
                            } else if (focus.equals("infinity")) {
                                infinity = true;
                            }
                        }
                    } catch (Exception e) {
                        Log.v("MCELog", "Exception in setting Camera Focus Params");
                    }

                    if (auto || infinity || fixed) {
                        Camera.Parameters cParams = mCamera.getParameters();

                        if (auto) {
                            cParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        } else if (infinity) {
                            cParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                        } else if (fixed) {
                            cParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                        }

                        mCamera.setParameters(cParams);
                    }

                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                }
            } catch (Exception e) {
                // A failure while setting parameters or starting the preview ends the test as
                // hardware unavailable and skips startTestRoutine.
                FailedOpening = true;
                finishHardwareIsntAvailable();
            }

            // startTestRoutine also runs when mCamera is null; in that case it ends the test as
            // hardware unavailable.
            if (!FailedOpening) {
                Log.v("MCELog", "Starting Test Routine for Camera Test");
                startTestRoutine();
            }
        }

        /**
         * Left empty because the camera is released by cleanup, not by surface teardown.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleDetector = detector;
            // The detector's factor is the span ratio since the last scale event, doubled, and the
            // matrix is replaced rather than combined; a ratio of 1.1 gives a scale of 2.2 no
            // matter what scale came before.
            mScaleFactor = detector.getScaleFactor();
            mScaleFactor *= 2;
            mMatrix.setScale(mScaleFactor, mScaleFactor);
            mPictureView.setImageMatrix(mMatrix);
            return true;
        }
    }

    public void reviewImage() {
        // Does nothing before a picture exists; otherwise it sends the same broadcast that
        // mbrBroadcastMessage handles to ask for the result.
        if (mbPictureTaken) {
            mbReviewingImage = true;

            localBroadcastManager.sendBroadcast(new Intent("displayCameraMessage"));

            if (mToast != null) {
                mToast.cancel();
            }
        }
    }

    public Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {

                Log.v("MCELog", "In Picture Callback");

                FileInputStream fIS = null;

                // Cleared first so a failed decode leaves no earlier bitmap to show or zoom.
                mBitmap = null;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                // 32 KB scratch buffer for the decoder.
                options.inTempStorage = new byte[32 * 1024];

                File pictureFile = getOutputMediaFile();
                // Recorded before the write so cleanup still deletes the file if a later step
                // fails.
                mCurrentPictureFile = pictureFile;
                // try-with-resources closes the stream; a write error goes to the outermost catch
                // and skips decoding, display and stopping the preview.
                try (FileOutputStream fOS = new FileOutputStream(pictureFile)) {
                    fOS.write(data);
                }

                try {
                    //Get file
                    fIS = new FileInputStream(pictureFile);
                } catch (FileNotFoundException ex) {
                    Logger.error("[CameraPictureTest] (onPictureTaken) Exception: " + ex);
                    fIS = null;
                }

                try {
                    if (fIS != null) {
                        try {
                            FileDescriptor fdD = fIS.getFD();
                            // Decodes the JPEG just written; the result is null if the data cannot
                            // be decoded, and then the image view below is cleared.
                            mBitmap = BitmapFactory.decodeFileDescriptor(fdD, null, options);
                        } catch (IOException ex) {
                            Logger.error("[CameraPictureTest] (onPictureTaken) failed to decode file descriptor: " + ex);
                        } finally {
                            try {
                                fIS.close();
                            } catch (IOException e) {
                                Logger.error("[CameraPictureTest] (onPictureTaken) failed to close FileInputStream: " + e);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("[CameraPictureTest] (onPictureTaken) Exception 2: " + ex);
                    // Leaves before display and stopPreview, so the view keeps its previous state.
                    return;
                }

                try {
                    if (mPictureView != null) {
                        mPictureView.setImageBitmap(mBitmap);
                        mPictureView.setVisibility(View.VISIBLE);
                    }

                    Logger.info("[CameraPictureTest] (onPictureTaken) Stopping Preview");
                    // Stops the live preview so only the captured picture stays on screen.
                    mCamera.stopPreview();

                } catch (Exception ex) {
                    Logger.error("[CameraPictureTest] (onPictureTaken) Exception 2: " + ex);
                }

            } catch (Exception ex) {
                Logger.error("[CameraPictureTest] (onPictureTaken) Exception 2: " + ex);
            }
        }
    };

    /**
     * Shared by the overall and the answer timeout; it runs on the scheduler thread and reports a
     * failure with reason "Timeout".
     */
    public Runnable mTimeoutRunnable = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            internalTestDone(false, true);
        }
    };

    /**
     * Registered in internalOnTestStart for "displayCameraMessage"; it stops the overall timeout
     * before asking so the test does not end while the question is open, and the answer timeout
     * takes over.
     */
    public BroadcastReceiver mbrBroadcastMessage = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("MCELog", "In mbrBroadcastMessage");

            mTimeoutTimer.shutdownNow();
            mbReviewingImage = true;

            if (mToast != null) {
                mToast.cancel();
            }

            askUserForResult(true);
        }
    };

    // Local functions
    public void cleanup() {

        // All steps run only on the first call.
        if (!mbFinishedCleanup) {
            if (mToast != null) {
                mToast.cancel();
            }

            if (mToastTimer != null) {
                mToastTimer.cancel();
            }

            if (mToastTimer2 != null) {
                mToastTimer2.cancel();
            }

            //Shutdown Timer Thread
            if (mTimeoutTimer != null) {
                // shutdownNow drops the scheduled timeout so it can no longer report a result
                // after cleanup.
                mTimeoutTimer.shutdownNow();
            }

            if (mAlertTimeoutTimer != null) {
                mAlertTimeoutTimer.shutdownNow();
            }

            //Delete any images taken
            try {
                // delete returns false instead of throwing when the file was never written.
                if (mCurrentPictureFile != null) {
                    mCurrentPictureFile.delete();
                }
            } catch (Exception e) {
                Log.v("MCELog", "Failed deleting Picture File");
            }

            try {
                // Wrapped so a failed unregister does not stop the camera release below.
                localBroadcastManager.unregisterReceiver(mbrBroadcastMessage);
            } catch (Exception e) {
                Log.v("MCELog", "Receiver not registered");
            }

            releaseCameraAndPreview();

            // Set last, so an exception above leaves it false and a later call tries again.
            mbFinishedCleanup = true;
        }
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.camera_picture_test_header);
        m_testInsturcionsStr = getString(R.string.camera_picture_test_instructions);
        m_testDescriptionStr = getString(R.string.camera_picture_test_description);
        m_testParam1 = getString(R.string.camera_front_toast1);
        m_testParam2 = getString(R.string.camera_front_toast2);
        // cameraType 1 picks the front camera question title; any other value picks the rear one.
        m_testAskTitle = mCameraType == 1 ? getString(R.string.camera_picture_front_test_askHeader) : getString(R.string.camera_picture_rear_test_askHeader);
        // Default overall timeout in seconds.
        m_testTimeout = 20;
    }

    @Override
    public void OverrideTestDefaultParams(JSONObject jsonTestParams) {
        super.OverrideTestDefaultParams(jsonTestParams);
    }

    public void OverrideTexts() {
        TextView myTextView = (TextView) findViewById(R.id.toast1);
        // A missing key leaves the text empty.
        myTextView.setText(m_jsonTestParams.optString("testParam01", ""));

        myTextView = (TextView) findViewById(R.id.toast2);
        myTextView.setText(m_jsonTestParams.optString("testParam02", ""));
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        Log.v("MCELog", "onTestStart....");

        // Defaults first, then the caller's overrides, then the texts, because OverrideTexts and
        // the steps below read m_jsonTestParams.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        OverrideTexts();

        m_bIsOnPauseCalledAfterTestDone = false;

        // Registered before any button can send the message, so a broadcast from reviewImage
        // always reaches the receiver.
        localBroadcastManager.registerReceiver(mbrBroadcastMessage, new IntentFilter("displayCameraMessage"));

        mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();

        m_cancelMsg = "";

        if (mCamera != null) {
            Log.v("MCELog", "Camera not null");
            try {
                // Default of 20 seconds; the timeout is scheduled only when the camera opened, so
                // without a camera the test ends through finishHardwareIsntAvailable instead.
                mTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("timeout", 20), TimeUnit.SECONDS);

                mstrToastText = m_jsonTestParams.optString("testParam01", "");

                Log.v("MCELog", "Making Toast");

                // An empty testParam01 skips the hint toast entirely.
                if (mstrToastText.length() > 0) {
                    mToast = Toast.makeText(this, mstrToastText, Toast.LENGTH_SHORT);

                    // Waits for layout because layoutSkip's top and height are 0 before it; the
                    // toast's y offset is top minus height, for example 1500 − 200 gives 1300 from
                    // the top of the screen.
                    layoutSkip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            mToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, layoutSkip.getTop() - layoutSkip.getHeight());

                            // 4000 ms with 100 ms ticks calls show about 40 times, keeping the
                            // short toast visible for roughly 4 seconds.
                            mToastTimer = new CountDownTimer(4000, 100) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    mToast.show();
                                }

                                //When timer is finished
                                @Override
                                public void onFinish() {
                                    mToast.show();
                                }
                            }.start();

                            // The listener removes itself after its first run, so the timer starts
                            // only once; Jelly Bean renamed the removal method, hence the version
                            // check.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                layoutSkip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                layoutSkip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.v("MCELog", "Exception in onTestStart");
            }
        }
    }

    @Override
    public void internalTestDone(final boolean bTestPass, final boolean bTestTimeout) {
        // Marked before cleanup and finish, so the base class can tell the pause that follows
        // comes after the result.
        m_bIsOnPauseCalledAfterTestDone = true;
        // Cleanup runs before the result is reported, so timers are stopped and the camera is free
        // before the activity closes.
        cleanup();
        if (bTestPass) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason("Test Success"));
        } else {
            // Fail reason is "Timeout" when called from mTimeoutRunnable and "Test Failed"
            // otherwise.
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(bTestTimeout ? "Timeout" : "Test Failed"));
        }

        finish();
    }

    @Override
    public void internalOnPause() {
        // Leaving the screen releases the camera and stops both timeouts, so no timeout fires
        // while paused.
        cleanup();
    }

    @Override
    public void internalOnTestCancel() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        // Reports ABORTED with m_cancelMsg, which internalOnTestStart resets to empty.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));

        finish();
    }

    //Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_picture_test);

        mContext = this;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        mPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        mPictureView = (ImageView) findViewById(R.id.camera_picture);

        Bundle qExtras = getIntent().getExtras();
        // Required extra; it selects which camera is opened.
        mCameraType = qExtras.getInt("cameraType");

        layoutSkip = (RelativeLayout) findViewById(R.id.layout_capture);

        // The camera is opened before ready is reported, so the result of the open decides the
        // next step.
        boolean bResult = safeCameraOpen(mCameraType);

        // Ready is reported even when opening failed; the test is then cancelled at once.
        mDiagnosticsProxy.ready();

        if (!bResult) {
            //Fail result
            finishHardwareIsntAvailable();
        } else {
            try {
                // Cached for onTouchEvent's zoom check before the preview surface exists.
                mnCameraParameters = mCamera.getParameters();
                mPreview = new CameraPreview(mContext);
                mPreviewLayout.addView(mPreview);
            } catch (Exception e) {
                Log.v("MCELog", "Exception ehre 2");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    public void startTestRoutine() {

        Log.v("MCELog", "Starting Test Routine");

        // Same view as mPreviewLayout, which holds the preview.
        final FrameLayout mCameraBottomPanel = (FrameLayout) findViewById(R.id.camera_preview);

        mCameraBottomPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                try {
                    if (!mbPictureTaken) {
                        if (mCamera != null) {
                            // Tap to autofocus with no callback, only before capture; returning
                            // false leaves the touch unconsumed for other handlers.
                            mCamera.autoFocus(null);
                        }
                    }
                } catch (Exception e) {

                }
                return false;
            }
        });

        final ImageButton btnCapture = (ImageButton) findViewById(R.id.buttoncapture);

        try {

            // Loads the capture icon from an SVG; on failure the button keeps its layout image.
            Drawable d = m_ResourceLoader.GetSVGResourceFromDevice("icon_camera_24.svg").createPictureDrawable();
            btnCapture.setImageDrawable(d);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Picture-based drawables need a software layer to be drawn on
                // hardware-accelerated views.
                btnCapture.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

        } catch (Exception e) {
            Log.v("MCELog", "Exception in setting SVG File");
        }

        if (mCamera != null) {
            mnCameraParameters = mCamera.getParameters();

            btnCapture.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!mbPictureTaken) {
                        // Disabled at once so a second tap cannot start another capture.
                        btnCapture.setEnabled(false);

                        Log.v("MCELog", "Taking Picture");

                        if (mCamera == null) {
                            // Reopens the camera if it was released in the meantime.
                            safeCameraOpen(mCameraType);
                        }

                        if (mCamera != null) {
                            boolean bAllOK = true;

                            Camera.Parameters params = mCamera.getParameters();
                            List<Camera.Size> sizes = params.getSupportedPictureSizes();
                            // Uses the first supported size; the order of this list is set by the
                            // device.
                            params.setPictureSize(sizes.get(0).width, sizes.get(0).height);

                            mCamera.setParameters(params);

                            try {
                                // Capture is asynchronous; mPictureCallback saves and shows the
                                // image later.
                                mCamera.takePicture(null, null, mPictureCallback);
                                btnCapture.setVisibility(View.GONE);

                                Button btnDone = (Button) findViewById(R.id.buttoncapture_done);
                                // The done button appears only after a capture starts and leads to
                                // the pass/fail question.
                                btnDone.setVisibility(View.VISIBLE);
                                btnDone.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        if (mTimeoutTimer != null) {
                                            mTimeoutTimer.shutdownNow();
                                        }
                                        askUserForResult(true);
                                    }
                                });

                            } catch (Exception e1) {
                                Log.v("MCELog", "Camera Failed taking Picture");
                                bAllOK = false;
                            }

                            // Set even when takePicture threw, and then the test ends as failed
                            // just below.
                            mbPictureTaken = true;
                            if (mToastTimer != null) {
                                mToastTimer.cancel();
                            }

                            if (!bAllOK) {
                                internalTestDone(false, false);
                            }
                        }
                    }
                }
            });
        } else {
            // Without an open camera no capture is possible, so the test is cancelled as hardware
            // unavailable.
            finishHardwareIsntAvailable();
        }
    }

    //Others
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        //Check if we have a bitmap loaded first for window zoom purposes
        if (mBitmap != null) {
            // The bitmap scale detector is used only once a picture is shown.
            mScaleDetectorBitmap = new ScaleGestureDetector(this, new ScaleListener());
            mScaleDetectorBitmap.onTouchEvent(event);
        }

        //See if we need to zoom into the preview
        if (!mbPictureTaken) {
            // Preview zoom only before capture and only when the cached parameters report zoom
            // support.
            if (mnCameraParameters.isZoomSupported()) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE: {
                        // Only two-finger moves change zoom; every touch is consumed by returning
                        // true.
                        if (event.getPointerCount() == 2) {
                            handleZoom(event);
                        }
                    }
                    break;
                }
            }
        }

        return true;
    }

    public void setCameraDisplayOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(mCameraType, info);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int currentRotation = 0;
            // Maps the display rotation constant to degrees; an unknown value stays 0.
            switch (rotation) {
                case Surface.ROTATION_0:
                    currentRotation = 0;
                    break;
                case Surface.ROTATION_90:
                    currentRotation = 90;
                    break;
                case Surface.ROTATION_180:
                    currentRotation = 180;
                    break;
                case Surface.ROTATION_270:
                    currentRotation = 270;
                    break;
            }
            // Front camera with sensor orientation 270 and display rotation 90 gives (270+90)%360
            // = 0, then (360−0)%360 = 0. Back camera with orientation 90 and rotation 0 gives
            // (90−0+360)%360 = 90.
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + currentRotation) % 360;
                // The front preview is shown mirrored, so the angle is measured in the opposite
                // direction.
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - currentRotation + 360) % 360;
            }
            mCamera.setDisplayOrientation(result);
        }
    }
}
