/*
 * Runs a touch-screen swipe test inside the diagnostics framework. internalOnTestStart resets the
 * shared static state, starts two single-thread schedulers (one for the timeout, one for a delayed
 * success close) and reads the timeout and message strings from the JSON params. A layout listener
 * builds the swipe detector from the button bar's position. Touch events go through that detector,
 * and once DoneTest accepts the swipe flags a PASS close is queued. Timeout, success and cancel
 * each report one result to the proxy, shut down both schedulers and finish the activity.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.DisplayTests.DisplayUtils.GestureDetector;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import app.view.gesture.TouchDetector;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GestureSwipeTestActivity extends TestLibraryActivity implements DiagnosticsInterface {
	/**
	 * Static, so the schedulers and swipe state are shared by every instance of this activity and
	 * must be reset in internalOnTestStart before each run.
	 */
	public static ScheduledExecutorService successTimer = null;
	public static boolean[] mSwipeArr;
	public static boolean[] temp;

	public static String[] swiped_directions;
	public static String finish;
	// Cleared once the delayed success close has been scheduled
	public boolean m_closeTest;

	/**
	 * Seconds. onTouchEvent adds one, so the default 3 delays the success close by 4 seconds.
	 */
	public int m_timeToCloseTestAfterSuccess = 3;

	/**
	 * Counts calls to SetSwipeText and is reset to 0 at each test start.
	 */
	public static int switcherIndex = 0;

	public ImageView Img;
	public TextView header;
	public LinearLayout layoutBtns;

	public TouchDetector mDetector;

	public String str;

	/**
	 * Returns false on every event, so the framework's default touch handling still runs
	 * afterwards.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// dispatch the events to the gestures detector
		mDetector.gestureDetector.onTouchEvent(event);

		// if all tests are done then finish the test
		if (m_gd.DoneTest(mSwipeArr) && m_closeTest == true) {
			// pass
			m_closeTest = false;
			successTimer.schedule(testSuccessRunnable, m_timeToCloseTestAfterSuccess + 1, TimeUnit.SECONDS);
		}
		return false;
	}

	/**
	 * Runs on the successTimer thread, not the UI thread, and reports a pass with no timeout.
	 */
	public Runnable testSuccessRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(true, false);
		}
	};

	public ImageView iconImg;

	public TextView mTextStatus;

	public GestureDetector m_gd;

	public static ScheduledExecutorService timer = null;

	/**
	 * Runs on the timer thread when the timeout expires and reports a failure flagged as a
	 * timeout.
	 */
	public Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(false, true);
		}
	};

	public static void SetSwipeText(String newStr) {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		// Every case sets the same 750 ms duration, so switcherIndex does not change the result.
		switch (switcherIndex) {
		case 0:
			anim.setDuration(750);
			break;
		case 1:
			anim.setDuration(750);
			break;
		case 2:
			anim.setDuration(750);
			break;
		case 3:
			anim.setDuration(750);
			break;
		}
		switcherIndex++;
	}

	/**
	 * Used when the device has no touch screen. It reports CANCELED only if a proxy exists and
	 * finishes the activity either way.
	 */
	private void finishHardwareIsntAvailable() {
		if (null != mDiagnosticsProxy)
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Hardware isn't available"));
		finish();
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		// Replaces the JSON params with an empty object before OverrideTestDefaultParams applies
		// the caller's params.
		m_jsonTestParams = new JSONObject();
		m_testTitleStr = getString(R.string.gesture_swipe_header);
		m_testInsturcionsStr = getString(R.string.gestrue_swipe_instructions);
		m_testTimeout = 30;

		m_testParam1 = "Successfully swiped left.|Successfully swiped right.|Successfully swiped up.|Successfully swiped down.";
		m_testParam2 = "Finished swiping all directions successfully.";

	}

	/**
	 * If either key is missing, the catch only fills views that are still empty. If testTitle was
	 * read and testInstructions failed, the header keeps the JSON title and only the instructions
	 * fall back to the default.
	 */
	public void OverrideTexts() {
		try {
			this.header.setText(m_jsonTestParams.getString("testTitle"));
			this.mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		} catch (Exception e) {
			if (this.header.getText().equals(""))
				this.header.setText(m_testTitleStr);

			if (this.mTextStatus.getText().equals(""))
				this.mTextStatus.setText(m_testInsturcionsStr);
			Logger.log("[GestureSwipeTestActivity] (OverrideTexts) exception: " + e);
		}
	}

	@Override
	public void internalOnTestCancel() {

		// Both executors are stopped here, so neither a pending timeout nor a pending success
		// close can run after the ABORTED result.
		if (null != timer) {
			timer.shutdownNow();
			timer = null;
		}

		if (null != successTimer) {
			successTimer.shutdownNow();
			successTimer = null;
		}

		// Set before done() so that pause handling treats the test as already finished.
		m_bIsOnPauseCalledAfterTestDone = true;

		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void internalOnTestStart(JSONObject jsonParams) {

		// Order matters: defaults first, then the caller's params, then the texts built from the
		// merged params.
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonParams);
		OverrideTexts();

		m_bIsOnPauseCalledAfterTestDone = false;
		m_closeTest = true;

		switcherIndex = 0;

		// New executors are made on every start, so the ones shut down by a previous done or
		// cancel are never reused.
		timer = Executors.newSingleThreadScheduledExecutor();
		successTimer = Executors.newSingleThreadScheduledExecutor();

		mSwipeArr = new boolean[4];
		temp = new boolean[4];
		for (int i = 0; i < mSwipeArr.length; i++) {
			temp[i] = false;
			mSwipeArr[i] = false;
		}

		// get params from test params and split string to array of strings
		try {
			// A missing or non-integer "timeout" goes to the catch, which falls back to a
			// 30-second timeout.
			int m_testTimeout = m_jsonTestParams.getInt("timeout");
			/* test will end after testTiemout if not finished in the time */
			timer.schedule(testTimerRunnable, m_testTimeout, TimeUnit.SECONDS);
		} catch (Exception e) {
			timer.schedule(testTimerRunnable, 30, TimeUnit.SECONDS);
			Logger.log("[GestureSwipeTestActivity] (internalOnTestStart) exception: " + e);
		}

		try {
			// The regex escape makes "|" a literal separator. The four-message string in
			// InitTestDefaultParams would split into four entries. On failure swiped_directions
			// keeps its previous static value, which is null on the first run.
			swiped_directions = m_jsonTestParams.getString("testParam01").split("\\|");
		} catch (Exception e) {
			Logger.log("[GestureSwipeTestActivity] (internalOnTestStart) swiped_directions exception: " + e);
		}

		try {
			finish = m_jsonTestParams.getString("testParam02");
		} catch (Exception e) {
			finish = "Finished swiping all directions successfully.";
			Logger.log("[GestureSwipeTestActivity] (internalOnTestStart) finish exception: " + e);
		}

	}

	@Override
	public void internalTestDone(boolean success, boolean timeout) {
		// The result is sent before the schedulers are shut down. shutdownNow also cancels
		// whichever task is still pending, the timeout or the success close.
		m_bIsOnPauseCalledAfterTestDone = true;
		if (success) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success"));
		} else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.FAIL).reason(timeout ? "Timeout" : "Test Failed"));
		}

		if (null != successTimer) {
			successTimer.shutdownNow();
			successTimer = null;
		}

		if (null != timer) {
			timer.shutdownNow();
			timer = null;
		}

		finish();
	}

	@Override
	public void onBackPressed() {

		// Hides any toast the detector is still showing, so it does not stay on screen after the
		// activity closes.
		if (GestureDetector.toast != null) {
			GestureDetector.toast.cancel();
		}

		// internalOnTestCancel reports this text as the ABORTED reason.
		m_cancelMsg = "Back key pressed";
		onTestCancel();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);
		this.header = ((TextView) findViewById(R.id.generic_text_header));
		Typeface tf = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		this.header.setTypeface(tf);

		this.mTextStatus = ((TextView) findViewById(R.id.generic_text_instructions));

		this.layoutBtns = ((LinearLayout) findViewById(R.id.layout_skip));

		try {
			this.iconImg = ((ImageView) findViewById(R.id.generic_icon));
			SvgDrawable myNewImage = m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg");
			iconImg.setImageDrawable(myNewImage.getDrawable());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.iconImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Logger.log("[GestureSwipeTestActivity] (onCreate) Exception: " + e);
		}

		try {
			this.Img = ((ImageView) findViewById(R.id.generic_image_full));

			SvgDrawable myNewImage = m_ResourceLoader.GetSVGResourceFromDevice("displayswip.svg");
			Img.setImageDrawable(myNewImage.getDrawable());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.Img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		} catch (Exception e) {
			Logger.log("[GestureSwipeTestActivity] (onCreate) failed to get resources exception: " + e);
		}

		/* measure top and bottom layouts for gesture detection */
		ViewTreeObserver vto = layoutBtns.getViewTreeObserver();
		// The bar's top and height are only known after layout, so the detectors are built here.
		// Until this runs, m_gd and mDetector are null.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				m_gd = new GestureDetector(GestureSwipeTestActivity.this, layoutBtns.getTop(), layoutBtns.getHeight());
				mDetector = new TouchDetector(GestureSwipeTestActivity.this, m_gd);

				// Before API 16 the listener stays attached, and each later layout pass builds new
				// detectors.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					layoutBtns.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// Ready is signalled before the touch-screen check, so a device without one reports ready
		// and then CANCELED.
		mDiagnosticsProxy.ready();

		if (!(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))) {
			finishHardwareIsntAvailable();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu shows nothing.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Consumes every selection without acting on it.
		return true;
	}
}
