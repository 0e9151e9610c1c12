/*
 * Runs a two-step AC charger check: the user plugs in an AC charger, then unplugs it. On start it
 * registers a battery-changed receiver, a power-disconnected receiver and a local
 * "cancelSecondPageAC" receiver, and schedules a timeout on a single-thread executor. The first AC
 * reading opens ACChargingTest2 once with the second set of instructions, and a later disconnect
 * passes the test. The timeout fails the test, while the back key or the second page's cancel
 * broadcast aborts it. bIsTestFinished lets only the first outcome unregister the receivers and
 * report, and the static ctx and timer are reached from the callbacks and the second page.
 */
package com.dortatix.diagnostics.Battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ACChargingTest extends TestLibraryActivity implements DiagnosticsInterface {
	public TextView mTextStatus;
	public LocalBroadcastManager localBroadcastManager;
	public boolean m_connectedAC;
	public boolean m_ConnectedScreenAC;
	public TextView header;
	public boolean bIsTestFinished = false;
	public boolean m_bShowBottomToolbar;
	public static android.content.Context ctx;
	public static boolean bIsSecondActivityOpened;
	public static ScheduledExecutorService timer;

	/**
	 * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, which returns
	 * the last broadcast without subscribing. An AC reading also latches m_connectedAC, which only
	 * internalOnTestStart clears again. Any exception, such as a null intent, returns an empty
	 * string.
	 */
	private String isConnected(Context context) {

		String connectedTo = "";
		try {
			Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// A missing extra gives -1, and both -1 and 0 (on battery) fall to the "NOT CHARGING"
			// branch.
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			switch (plugged) {
				case BatteryManager.BATTERY_PLUGGED_AC:
					connectedTo = "AC";
					m_connectedAC = true;
					break;
				case BatteryManager.BATTERY_PLUGGED_USB:
					connectedTo = "USB";
					break;
				case 8: // Plugged into a dock.
					connectedTo = "USB";
					break;
				default:
					connectedTo = "NOT CHARGING";
					break;
			}

		} catch (Exception e) {
		}

		return connectedTo;
	}

	/**
	 * Fires on every battery change. m_ConnectedScreenAC latches on the first AC reading, so the
	 * second page opens only once per run. Opening it is posted to the main looper.
	 */
	public BroadcastReceiver receiverOnBatteryChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			if (isConnected(context).equals("AC") && m_connectedAC) {
				if (!m_ConnectedScreenAC) {
					m_ConnectedScreenAC = true;
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new MCERunnable(mThrowableHandler) {
						@Override
						public void mce_run() {
							m_bIsOnPauseCalledAfterTestDone = true;
							startSecondActivity(ACChargingTest2.class);
						}
					});
				}
			}
		}

	};

	/**
	 * A disconnect counts as a pass only after AC was seen. An unplug before that, or from a
	 * USB-only connection, is ignored.
	 */
	public BroadcastReceiver disconnectedReceiverFromUsb = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
					if (m_connectedAC) {
						internalTestDone(true, false);
					}
				}

			}
		}
	};

	/**
	 * Scheduled in internalOnTestStart and reports a timeout failure. It has no effect once
	 * bIsTestFinished is set.
	 */
	public Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);
		header = (TextView) findViewById(R.id.generic_text_header);
		Typeface type = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(type);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

		// Missing or unreadable SVG assets are swallowed, and the screen falls back to text only.
		try {
			ImageView icon = (ImageView) findViewById(R.id.generic_icon);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").getDrawable());
			ImageView cableIllustration = (ImageView) findViewById(R.id.generic_image_full);
			cableIllustration.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("battery_contact.svg").getDrawable());
			// Software layers are set on API 11+ because these views draw SVG-based drawables.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				icon.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
				cableIllustration.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);

			}

		} catch (Exception e) {
		}

		// The static ctx is later cast back to ACChargingTest to start the second page and to
		// finish this activity.
		ctx = this;
		mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.ac_charger_test_header);
		m_testInsturcionsStr = getString(R.string.ac_charger_test_instructions);
		// The timeout default is 30 seconds. internalOnTestStart reads it back from
		// m_jsonTestParams under "timeout".
		m_testTimeout = 30;
	}

	/**
	 * Stores both instruction strings and turns each "<br/>" into a newline, so "Plug in<br/>the
	 * charger" becomes two lines. The first string falls back to the string resource and the
	 * second to an English literal. An exception skips the remaining steps.
	 */
	@Override
	public void OverrideTestDefaultParams(JSONObject testDetails) {
		super.OverrideTestDefaultParams(testDetails);

		String testParam = "testInstructions01";
		try {
			if (testDetails.has(testParam)) {
				String instructtionsWithNewLine = testDetails.getString(testParam).replaceAll("<br/>", "\n");
				m_jsonTestParams.put(testParam, instructtionsWithNewLine);
			} else
				m_jsonTestParams.put(testParam, m_testInsturcionsStr);

			testParam = "testInstructions02";
			if (testDetails.has(testParam)) {
				String instructtionsWithNewLine = testDetails.getString(testParam).replaceAll("<br/>", "\n");
				m_jsonTestParams.put(testParam, instructtionsWithNewLine);
			} else
				m_jsonTestParams.put(testParam, "Disconnect the charger cable to complete the test.");

			m_bShowBottomToolbar = testDetails.optBoolean("showBottomToolbar", false);

		} catch (Exception e) {

		}

	}

	/**
	 * If either key is missing, the defaults are written only into views that are still empty, so
	 * text that is already shown is kept.
	 */
	public void OverrideTexts() {

		try {

			String title = m_jsonTestParams.getString("testTitle");
			String instructions = m_jsonTestParams.getString("testInstructions01");

			header.setText(title);
			mTextStatus.setText(instructions);

		} catch (Exception e) {
			if (header.getText().equals("")) {
				header.setText(m_testTitleStr);
			}

			if (mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);
		}
	}

	/**
	 * Passes the title, the second-step instructions and the toolbar flag as extras, with literal
	 * fallbacks. CLEAR_TOP reuses an existing instance of the target. bIsSecondActivityOpened
	 * tells the cancel path to close that page.
	 */
	private void startSecondActivity(Class cls) {

		Intent myIntent = new Intent(ctx, cls);

		try {

			String title = m_jsonTestParams.optString("testTitle", "AC Charging Test");
			String instructions = m_jsonTestParams.optString("testInstructions02", "Disconnect the charger cable to complete the test.");

			myIntent.putExtra("header", title);
			myIntent.putExtra("instructions", instructions);
			myIntent.putExtra("showBottomToolbar", m_bShowBottomToolbar);
		} catch (Exception e) {
			myIntent.putExtra("header", "AC Charging Test");
			myIntent.putExtra("instructions", "Disconnect the charger cable to complete the test.");
		}

		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		bIsSecondActivityOpened = true;
		ctx.startActivity(myIntent);

	}

	@Override
	public void onBackPressed() {
		Logger.log("[ACChargingTest] (onBackPressed) in back key pressed");
		m_cancelMsg = "Back key pressed";
		internalOnTestCancel();
	}

	/**
	 * Runs when the second page reports it was closed. It reports ABORTED, stops the timer, closes
	 * ACChargingTest2 and finishes this activity through ctx.
	 */
	public void TestDoneFromSecondActivity() {
		DiagnosticsResultBuilder resBuilder = new DiagnosticsResultBuilder();
		mDiagnosticsProxy.done(resBuilder.result(Results.ABORTED).reason("Back key pressed"));	
		timer.shutdownNow();
		ACChargingTest2.CloseACChargingTest2();
		ACChargingTest activity = (ACChargingTest) ctx;
		activity.finish();

	}

	/**
	 * Receives "cancelSecondPageAC" through the LocalBroadcastManager and is ignored once the test
	 * has finished.
	 */
	public BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver() {

		@Override
		public void onReceive(android.content.Context context, Intent intent) {

			if (!bIsTestFinished) {
				TestDoneFromSecondActivity();
			}
		}
	};

	/**
	 * Params and texts are loaded before the per-run flags are reset. A new executor is created on
	 * each start because the end paths shut it down with shutdownNow.
	 */
	@Override
	public void internalOnTestStart(JSONObject testDetailsJSON) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(testDetailsJSON);
		OverrideTexts();
		m_bIsOnPauseCalledAfterTestDone = false;
		m_connectedAC = false;
		m_ConnectedScreenAC = false;
		bIsSecondActivityOpened = false;
		timer = Executors.newSingleThreadScheduledExecutor();
		m_cancelMsg = "";

		ctx.registerReceiver(receiverOnBatteryChanged, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		ctx.registerReceiver(disconnectedReceiverFromUsb, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster, new IntentFilter("cancelSecondPageAC"));

		try {
			// If "timeout" is missing, getInt throws and no timeout is scheduled, so only the
			// receivers or a cancel can end the test.
			timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		} catch (Exception e) {

		}
	}

	/**
	 * Only the first call runs: disconnect after AC (true,false) gives PASS "Test Success", the
	 * timer (false,true) gives FAIL "Timeout", and (false,false) gives FAIL "Test Failed".
	 */
	@Override
	public void internalTestDone(boolean isPassed, boolean bIsTimeOut) {
		if (!bIsTestFinished) {
			bIsTestFinished = true;
			localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
			ctx.unregisterReceiver(receiverOnBatteryChanged);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ctx.unregisterReceiver(disconnectedReceiverFromUsb);
			}

			DiagnosticsResultBuilder resBuilder = null;
			if (isPassed) {
				resBuilder = new DiagnosticsResultBuilder();
				resBuilder.result(Results.PASS).reason("Test Success");
			} else {
				resBuilder = new DiagnosticsResultBuilder();
				resBuilder.result(Results.FAIL).reason(bIsTimeOut ? "Timeout" : "Test Failed");
			}

			mDiagnosticsProxy.done(resBuilder);
			// Closing the second page, stopping the timer and finishing happen only on API 11+.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ACChargingTest2.CloseACChargingTest2();
				timer.shutdownNow();
				ACChargingTest activity = (ACChargingTest) ctx;
				activity.finish();
			}

		}
	}

	/**
	 * Uses the same bIsTestFinished guard as internalTestDone and reports ABORTED with
	 * m_cancelMsg. ACChargingTest2 is closed only if startSecondActivity ran.
	 */
	@Override
	public void internalOnTestCancel() {
		if (!bIsTestFinished) {
			bIsTestFinished = true;
			ctx.unregisterReceiver(receiverOnBatteryChanged);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ctx.unregisterReceiver(disconnectedReceiverFromUsb);
			}

			localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);

			Logger.log("[ACChargingTest] (internalOnTestCancel) in test cancelled");

			m_bIsOnPauseCalledAfterTestDone = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				timer.shutdownNow();
				
				try {
					if (bIsSecondActivityOpened) {
						ACChargingTest2.CloseACChargingTest2();
					}

				} catch (Exception e) {

				}

				mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
				finish();
			}

		}
	}

	/**
	 * Sets the cancel reason before delegating, so the ABORTED report carries "Back key pressed".
	 */
	@Override
	public void onTestCancelBackKey() {
		m_cancelMsg = "Back key pressed";
		internalOnTestCancel();
		
	}
}
