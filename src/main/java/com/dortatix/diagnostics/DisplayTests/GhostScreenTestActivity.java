package com.dortatix.diagnostics.DisplayTests;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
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
 * Ghost touch test: the user keeps off the screen for testParam01 seconds. A touch that reaches
 * the screen in that time (one the footer buttons do not take) fails the test; none passes it.
 */
public class GhostScreenTestActivity extends TestLibraryActivity implements DiagnosticsInterface {
	public static ScheduledExecutorService timer = null;
	public TextView header;
	public TextView mTextStatus;
	public boolean m_watching = false;

	public Runnable noTouchRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(true, false);
		}
	};

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.ghost_screen_test_header);
		m_testInsturcionsStr = getString(R.string.ghost_screen_test_instructions);
		m_testParam1 = 10; // seconds without touches
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);
		header = (TextView) findViewById(R.id.generic_text_header);
		header.setTypeface(m_ResourceLoader.LoadFont("SEGOEUI.TTF"));
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
		try {
			ImageView icon = (ImageView) findViewById(R.id.generic_icon);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg").getDrawable());
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Logger.log("[GhostScreenTestActivity] (onCreate) Exception: " + e);
		}
		mDiagnosticsProxy.ready();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Hardware isn't available"));
			finish();
		}
	}

	@Override
	public void internalOnTestStart(JSONObject params) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		header.setText(m_jsonTestParams.optString("testTitle", m_testTitleStr));
		mTextStatus.setText(m_jsonTestParams.optString("testInstructions", m_testInsturcionsStr));
		m_bIsOnPauseCalledAfterTestDone = false;
		m_watching = true;
		timer = Executors.newSingleThreadScheduledExecutor();
		timer.schedule(noTouchRunnable, m_jsonTestParams.optInt("testParam01", 10), TimeUnit.SECONDS);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_watching && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			TestDone(false, false);
		}
		return true;
	}

	@Override
	public void internalTestDone(boolean passed, boolean timeout) {
		m_watching = false;
		m_bIsOnPauseCalledAfterTestDone = true;
		timer.shutdownNow();
		mDiagnosticsProxy.done(passed
				? new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success")
				: new DiagnosticsResultBuilder().result(Results.FAIL).reason("Touch detected"));
		finish();
	}

	@Override
	public void internalOnTestCancel() {
		m_watching = false;
		m_bIsOnPauseCalledAfterTestDone = true;
		if (timer != null) timer.shutdownNow();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void onBackPressed() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}
}
