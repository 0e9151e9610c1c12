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

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Gyroscope test: the user turns the phone around its x, y and z axes. Each axis shows its rate
 * and turns green once the rate reaches testParam01 (rad/s); the test passes when all three did,
 * fails at the timeout, and is canceled on a phone without a gyroscope.
 */
public class Gyroscope_Sensor extends SensorLibraryActivity implements DiagnosticsInterface {
	public static ScheduledExecutorService timer = null;
	public TextView header;
	public TextView mTextStatus;
	public TextView[] axes;
	public float m_threshold;
	public boolean[] m_turned = new boolean[3];

	public Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(false, true);
		}
	};

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.gyroscope_title);
		m_testInsturcionsStr = getString(R.string.gyroscope_test_instructions);
		m_testTimeout = 30;
		m_testParam1 = 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gyroscope_sensor);
		header = (TextView) findViewById(R.id.generic_text_header);
		header.setTypeface(m_ResourceLoader.LoadFont("SEGOEUI.TTF"));
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
		axes = new TextView[]{(TextView) findViewById(R.id.xAxis), (TextView) findViewById(R.id.yAxis), (TextView) findViewById(R.id.zAxis)};
		try {
			ImageView icon = (ImageView) findViewById(R.id.generic_icon);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").getDrawable());
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Logger.log("[Gyroscope_Sensor] (onCreate) Exception: " + e);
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
		m_threshold = (float) m_jsonTestParams.optDouble("testParam01", 1);
		m_turned = new boolean[3];
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (mSensor == null) {
			m_bIsOnPauseCalledAfterTestDone = true;
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Hardware isn't available"));
			finish();
			return;
		}
		Toast.makeText(this, R.string.gyroscope_toast1, Toast.LENGTH_LONG).show();
		timer = Executors.newSingleThreadScheduledExecutor();
		timer.schedule(testTimerRunnable, m_jsonTestParams.optInt("timeout", 30), TimeUnit.SECONDS);
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		super.onSensorChanged(event);
		boolean all = true;
		for (int i = 0; i < 3; i++) {
			axes[i].setText(String.format(Locale.ROOT, "%c: %.2f", 'X' + i, event.values[i]));
			if (!m_turned[i] && Math.abs(event.values[i]) >= m_threshold) {
				m_turned[i] = true;
				axes[i].setTextColor(getColor(R.color.diagnostics_start));
				Toast.makeText(this, R.string.gyroscope_toast2, Toast.LENGTH_SHORT).show();
			}
			all &= m_turned[i];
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
