package com.dortatix.diagnostics.DisplayTests;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Pinch zoom test: the illustration follows two-finger pinches. A pinch that grows it by at least
 * testParam01 (1.5 times) counts as zooming in, one that shrinks it as much as zooming out; the test
 * passes once both were done and fails at the timeout.
 */
public class ZoomTestActivity extends TestLibraryActivity implements DiagnosticsInterface {
	public static ScheduledExecutorService timer = null;
	public TextView header;
	public TextView mTextStatus;
	public ImageView illustration;
	public ScaleGestureDetector mScaleDetector;
	public float m_threshold;
	public float m_pinchScale = 1f;
	public boolean m_zoomedIn, m_zoomedOut;

	public Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(false, true);
		}
	};

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.zoom_header);
		m_testInsturcionsStr = getString(R.string.zoom_test_instructions);
		m_testTimeout = 30;
		m_testParam1 = 1.5;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom_test);
		header = (TextView) findViewById(R.id.zoom_header);
		header.setTypeface(m_ResourceLoader.LoadFont("SEGOEUI.TTF"));
		mTextStatus = (TextView) findViewById(R.id.zoom_instruction);
		illustration = (ImageView) findViewById(R.id.zoom_illustration);
		try {
			illustration.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg").getDrawable());
			illustration.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Logger.log("[ZoomTestActivity] (onCreate) Exception: " + e);
		}
		mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				m_pinchScale = 1f;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				m_pinchScale *= detector.getScaleFactor();
				illustration.setScaleX(m_pinchScale);
				illustration.setScaleY(m_pinchScale);
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				m_zoomedIn |= m_pinchScale >= m_threshold;
				m_zoomedOut |= m_pinchScale <= 1 / m_threshold;
				illustration.setScaleX(1f);
				illustration.setScaleY(1f);
				if (m_zoomedIn && m_zoomedOut) TestDone(true, false);
			}
		});
		mDiagnosticsProxy.ready();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Hardware isn't available"));
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (timer != null) mScaleDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void internalOnTestStart(JSONObject params) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		header.setText(m_jsonTestParams.optString("testTitle", m_testTitleStr));
		mTextStatus.setText(m_jsonTestParams.optString("testInstructions", m_testInsturcionsStr));
		m_bIsOnPauseCalledAfterTestDone = false;
		m_threshold = (float) m_jsonTestParams.optDouble("testParam01", 1.5);
		m_zoomedIn = m_zoomedOut = false;
		timer = Executors.newSingleThreadScheduledExecutor();
		timer.schedule(testTimerRunnable, m_jsonTestParams.optInt("timeout", 30), TimeUnit.SECONDS);
	}

	@Override
	public void internalTestDone(boolean passed, boolean timeout) {
		m_bIsOnPauseCalledAfterTestDone = true;
		timer.shutdownNow();
		timer = null;
		mDiagnosticsProxy.done(passed
				? new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success")
				: new DiagnosticsResultBuilder().result(Results.FAIL).reason(timeout ? "Timeout" : "Test Failed"));
		finish();
	}

	@Override
	public void internalOnTestCancel() {
		m_bIsOnPauseCalledAfterTestDone = true;
		if (timer != null) timer.shutdownNow();
		timer = null;
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void onBackPressed() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}
}
