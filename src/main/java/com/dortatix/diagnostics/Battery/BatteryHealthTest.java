/*
 * Reads the battery health once, a few seconds after the test starts, and passes when the health
 * label appears in the configured list. internalOnTestStart loads params and texts, shows the
 * spinner, and schedules the health check and the timeout on two single-thread executors.
 * Whichever runnable calls internalTestDone runs cleanup, which stops both executors, then reports
 * and finishes. A cancel follows the same cleanup path and reports CANCELED.
 */
package com.dortatix.diagnostics.Battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import app.common.util.log.Logger;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatteryHealthTest extends TestLibraryActivity implements DiagnosticsInterface {

	public TextView mHeader;
	public TextView mTextStatus;
	public ProgressBar mSpinner;
	public ArrayList<String> mResultsToPassTest;
	/**
	 * Static and replaced on each start. It holds only the delayed health check.
	 */
	public static ScheduledExecutorService mStartBatteryCheck;
	/**
	 * Delay in seconds before the health reading is taken.
	 */
	public final int TIME_TO_START_TESTING_BATTERY = 3;
	public static ScheduledExecutorService mTestTimer;
	/**
	 * Seconds until the timeout, from the "timeout" param, default 10.
	 */
	public int mTestTimeout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic_sec);

		mHeader = (TextView) findViewById(R.id.generic_text_header_sec);
		Typeface type = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		mHeader.setTypeface(type);

		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
		mSpinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);

		// Tints the indeterminate spinner and hides it until load() shows it at test start.
		mSpinner.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ffffac2b"),
				android.graphics.PorterDuff.Mode.MULTIPLY);
		mSpinner.setVisibility(android.view.View.GONE);

		try {
			ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").getDrawable());
			icon.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Logger.log("[BatteryHealthTest] (onCreate) failed to load resources Exception " + e);
		}

		mDiagnosticsProxy.ready();
	}

	@Override
	public void internalOnTestStart(JSONObject testParams) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(testParams);
		OverrideTexts();
		getTestParams(testParams);
		load(mSpinner);
		mTestTimer = Executors.newSingleThreadScheduledExecutor();
		mStartBatteryCheck = Executors.newSingleThreadScheduledExecutor();
		// The timeout and the health check run on separate executors, so both may fire and each
		// calls internalTestDone. The timeout goes last: a timeout of 0 ends the test at once and
		// shuts both executors down.
		mStartBatteryCheck.schedule(startBatteryCheckRunnable, TIME_TO_START_TESTING_BATTERY, TimeUnit.SECONDS);
		mTestTimer.schedule(testTimeoutRunnable, mTestTimeout, TimeUnit.SECONDS);
	}

	/**
	 * cleanup runs first, so shutdownNow drops a still-pending check or timeout before the
	 * CANCELED result is sent.
	 */
	@Override
	public void internalOnTestCancel() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.battery_health_test_title);
		m_testInsturcionsStr = getString(R.string.battery_health_test_instructions);
	}

	public void OverrideTexts() {
		try {
			String title = m_jsonTestParams.getString("testTitle");
			String instructions = m_jsonTestParams.getString("testInstructions");
			mHeader.setText(title);
			mTextStatus.setText(instructions);
		} catch (Exception e) {
			if (mHeader.getText().equals("")) {
				mHeader.setText(m_testTitleStr);
			}

			if (mTextStatus.getText().equals("")) {
				mTextStatus.setText(m_testInsturcionsStr);
			}
		}
	}

	@Override
	public void internalTestDone(boolean passTest, boolean bIsTimeout) {
		cleanup();
		if (passTest) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success"));
		} else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.FAIL).reason(bIsTimeout ? "Timeout" : "Test Failed"));
		}

		finish();
	}

	/**
	 * The null checks let cleanup run even if the test never started.
	 */
	private void cleanup() {
		if (mTestTimer != null) {
			mTestTimer.shutdownNow();
		}

		if (mStartBatteryCheck != null) {
			mStartBatteryCheck.shutdownNow();
		}
	}

	public Runnable testTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			internalTestDone(false, true);
		}
	};

	/**
	 * Example: with the list ["good","cold"], a COLD reading maps to "cold" and passes, while
	 * OVERHEAT maps to "overheat" and fails. A null intent yields an empty label.
	 */
	public Runnable startBatteryCheckRunnable = new Runnable() {
		@Override
		public void run() {
			boolean pass = false;
			Intent batteryIntent = getBatteryChangedIntent();
			String health = getHealthStr(batteryIntent);
			pass = mResultsToPassTest.contains(health);
			internalTestDone(pass, false);
		}
	};

	public void load(View v) {
		if (v != null) {
			v.setVisibility(android.view.View.VISIBLE);
		}
	}

	/**
	 * A null receiver returns the sticky battery intent without registering anything, and may
	 * return null.
	 */
	public Intent getBatteryChangedIntent() {
		return this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Produces lowercase labels in the same form as the "resultsToPassTest" entries. Unrecognized
	 * codes, including the -1 default for a missing extra, are logged and map to "unknown".
	 */
	private String getHealthStr(Intent batteryIntent) {
		if (batteryIntent != null) {
			int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			switch (health) {
			case BatteryManager.BATTERY_HEALTH_COLD:
				return "cold";

			case BatteryManager.BATTERY_HEALTH_DEAD:
				return "dead";

			case BatteryManager.BATTERY_HEALTH_GOOD:
				return "good";

			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				return "overheat";

			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				return "over_voltage";

			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
				return "unknown";

			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				return "unspecified_failure";

			default:
				Logger.log("[BatteryHealthTest] (getHealthStr) unknown Health type : " + health);
				return "unknown";
			}
		} else {
			Logger.log("[BatteryHealthTest] (getHealthStr) Battery intent is null");
			return "";
		}
	}

	/**
	 * A missing, non-array or empty "resultsToPassTest" falls back to ["good"]. The timeout
	 * defaults to 10 seconds, so a start with {} passes only on good health within about 3
	 * seconds.
	 */
	private void getTestParams(JSONObject testParams) {
		try {
			JSONArray jsonResults = testParams.getJSONArray("resultsToPassTest");
			mResultsToPassTest = convertJSONArrayToStringArrayList(jsonResults);
		} catch (Exception e) {
			Logger.log("[BatteryHealthTest] (getTestParams) failed to get resultsToPassTest " + e);
			mResultsToPassTest = new ArrayList<String>();
			mResultsToPassTest.add("good");
		}

		mTestTimeout = testParams.optInt("timeout", 10);
	}

	/**
	 * Throws on an empty result so that getTestParams takes its ["good"] fallback.
	 */
	private ArrayList<String> convertJSONArrayToStringArrayList(JSONArray array) throws Exception {
		ArrayList<String> list = new ArrayList<String>();

		// A null array skips the loop, leaves the list empty and triggers the throw below.
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}

		if (list.size() == 0) {
			throw new Exception("Not found any value in JSONArray");
		}

		return list;
	}

}
