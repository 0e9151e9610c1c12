package com.dortatix.diagnostics.Sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Accelerometer test: the user tilts the phone to its left, right, top and bottom. Each side
 * counts once gravity along it reaches testParam01 (m/s²); the test passes when all four were
 * seen, fails at the timeout, and is canceled on a phone without an accelerometer.
 */
public class AccelerometerTest extends SensorLibraryActivity implements DiagnosticsInterface {
	public static ScheduledExecutorService timer = null;
	public TextView header;
	public TextView mTextStatus;
	public float m_threshold;
	/** Tilts seen: x down, x up, y down, y up. */
	public boolean[] m_tilts = new boolean[4];

	public Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(false, true);
		}
	};

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.accelerometer_test_header);
		m_testInsturcionsStr = getString(R.string.accelerometer_test_instructions);
		m_testTimeout = 30;
		m_testParam1 = 4;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accelerometer_test);
		header = (TextView) findViewById(R.id.acceHeader);
		header.setTypeface(m_ResourceLoader.LoadFont("SEGOEUI.TTF"));
		mTextStatus = (TextView) findViewById(R.id.acce_instructions);
		try {
			ImageView icon = (ImageView) findViewById(R.id.displayIconAccelerometer);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").getDrawable());
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Logger.log("[AccelerometerTest] (onCreate) Exception: " + e);
		}
		mDiagnosticsProxy.ready();
	}

	@Override
	public void internalOnTestStart(JSONObject params) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		header.setText(m_jsonTestParams.optString("testTitle", m_testTitleStr));
		mTextStatus.setText(m_jsonTestParams.optString("testInstructions", m_testInsturcionsStr));
		m_bIsOnPauseCalledAfterTestDone = false;
		m_threshold = (float) m_jsonTestParams.optDouble("testParam01", 4);
		m_tilts = new boolean[4];
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (mSensor == null) {
			m_bIsOnPauseCalledAfterTestDone = true;
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Hardware isn't available"));
			finish();
			return;
		}
		timer = Executors.newSingleThreadScheduledExecutor();
		timer.schedule(testTimerRunnable, m_jsonTestParams.optInt("timeout", 30), TimeUnit.SECONDS);
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		super.onSensorChanged(event);
		float x = event.values[0];
		float y = event.values[1];
		boolean[] seen = {x >= m_threshold, x <= -m_threshold, y >= m_threshold, y <= -m_threshold};
		boolean all = true;
		for (int i = 0; i < seen.length; i++) {
			if (seen[i] && !m_tilts[i]) {
				m_tilts[i] = true;
				Toast.makeText(this, R.string.accelerometer_sensor_toast, Toast.LENGTH_SHORT).show();
			}
			all &= m_tilts[i];
		}
		if (all) TestDone(true, false);
	}

	@Override
	public void internalTestDone(boolean passed, boolean timeout) {
		m_bIsOnPauseCalledAfterTestDone = true;
		mSensorManager.unregisterListener(this);
		timer.shutdownNow();
		mDiagnosticsProxy.done(passed
				? new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success")
				: new DiagnosticsResultBuilder().result(Results.FAIL).reason(timeout ? "Timeout" : "Test Failed"));
		finish();
	}

	@Override
	public void internalOnTestCancel() {
		m_bIsOnPauseCalledAfterTestDone = true;
		mSensorManager.unregisterListener(this);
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
