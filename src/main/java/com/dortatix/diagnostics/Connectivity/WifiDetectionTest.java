/*
 * Runs a diagnostic activity that passes when the device reports at least one Wi-Fi scan result,
 * fails after a timeout, and cancels when permission or location setup fails. internalOnTestStart
 * checks fine-location permission and records the current location mode and Wi-Fi state in
 * settingsStatus. It then registers the scan-results receiver and schedules two single-thread
 * executors: startwifi runs checkForWifDetection after 3 seconds, and timer fails the test after
 * the "timeout" parameter. On Android 8+, checkForWifDetection switches location to high-accuracy
 * mode, then enables Wi-Fi and starts a scan. Each ending path calls cleanup to stop both
 * executors, restore the recorded settings and unregister the receiver, then reports to
 * mDiagnosticsProxy and finishes the activity held in ctx.
 */
package com.dortatix.diagnostics.Connectivity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import androidx.core.content.ContextCompat;
import app.common.util.log.Logger;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiDetectionTest extends TestLibraryActivity implements DiagnosticsInterface {
	public TextView mTextStatus;
	public TextView header;
	public ProgressBar spinner;
	public WifiManager wManager;
	/**
	 * Evaluated once per instance; only Android 8+ gets the location-mode switch and its restore
	 * in cleanup.
	 */
	public boolean isAndroidOreoOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	/**
	 * Holds the pre-test state under "isLocationEnabled" (Android 8+ only) and "isWifiEnabled";
	 * cleanup compares against these values to put the device back.
	 */
	public JSONObject settingsStatus;

	/**
	 * Scheduled on timer for the "timeout" parameter in seconds; reaching it reports FAIL with
	 * reason "Timeout".
	 */
	public Runnable testTimer = new MCERunnable(mThrowableHandler)
	{
		public void mce_run()
		{
			internalTestDone(false,true);
		}
	};
	/**
	 * Scheduled on startwifi 3 seconds after start, so the settings changes and the half-second
	 * wait run on an executor thread rather than the UI thread.
	 */
	public Runnable startwificheck = new MCERunnable(mThrowableHandler)
	{
		public void mce_run()
		{
			checkForWifDetection();
		}
	};

	/**
	 * Static, so they are shared by every instance; cleanup shuts each one down and nulls it.
	 */
	public static ScheduledExecutorService timer, startwifi;
	public boolean isTestCanceled = false;
	public boolean isReceiverRegistered = false;
	public static Context ctx;
	public boolean isLocationStatusChanged = false;
	/**
	 * Used only as the monitor for the half-second pause after the location mode is changed.
	 */
	public final Object lock = new Object();

	private void checkForWifDetection()
	{
		// Until this field is set, onReceive returns early and cleanup skips the Wi-Fi restore.
		wManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
		try {
			if (isAndroidOreoOrHigher) {
				int oldState = getLocationState();
				// Example: battery-saving mode 2 leads to a write of 3. If the write returns false
				// or throws, isTestCanceled makes the result CANCELED with reason "Location is not
				// enabled".
				if (oldState != 3) { // not high accuracy Mode
					isLocationStatusChanged = changeLocationState(3);
					if (!isLocationStatusChanged) // We failed to set Location state
					{
						isTestCanceled = true;
						m_cancelMsg = "Location is not enabled";
						internalOnTestCancel();
						return;
					} else {
						try {
							synchronized (lock) {
								lock.wait(500); // give the OS half a second to change Location state
							}
						} catch (Exception e) {
							Logger.error("[WifiDetectionTest] (checkForWifDetection) failed to wait " + e);
						}
					}
				}
			}
			if (wManager != null) {
				// Wi-Fi is switched on only if it is off; its earlier state is already in
				// settingsStatus, so cleanup can switch it off again.
				if (!wManager.isWifiEnabled())
					wManager.setWifiEnabled(true);

				// The return value is only logged; pass or fail is decided by the receiver or by
				// the timeout.
				boolean scanResult = wManager.startScan();
				Logger.error("[WifiDetectionTest] (checkForWifDetection) startScan = " + scanResult);
			}
		} catch (Exception e) {
			// Any exception here cancels the test; unless isTestCanceled was set earlier, it is
			// reported as ABORTED.
			Logger.error("[WifiDetectionTest] (checkForWifDetection) Failed to initialize wifi " + e);
			internalOnTestCancel();
		}
	}

	/**
	 * Shuts down both executors first, so no pending scan start or timeout can fire after a result
	 * has been reported.
	 */
	private void cleanup()
	{
		if(timer != null) {
			timer.shutdownNow();
			timer = null;
		}
		if(startwifi != null) {
			startwifi.shutdownNow();
			startwifi = null;
		}
		try {
			// Writes the mode back only when it differs. Example: recorded 0 and current 3 leads
			// to a write of 0.
			if (settingsStatus != null && isAndroidOreoOrHigher) { // only android 8 and higher need this
				if (settingsStatus.getInt("isLocationEnabled") != getLocationState()) {
					changeLocationState(settingsStatus.getInt("isLocationEnabled")); // don't care if succeeded or not
				}
			}
		}
		catch (JSONException e) {
			Logger.error("[WifiDetectionTest] (cleanup) Failed to set wifi to old state " + e);
		}
		try {
			if(wManager != null)
			{
				// If settingsStatus is null or lacks the key, the exception is caught and logged,
				// and Wi-Fi is left as it is.
				if(!settingsStatus.getBoolean("isWifiEnabled"))
					wManager.setWifiEnabled(false);
			}
		}
		catch (Exception e) {
			Logger.error("[WifiDetectionTest] (cleanup) Failed to set wifi to old state " + e);
		}
		try {
			// The receiver is registered only after the permission check passes, so the flag
			// avoids unregistering a receiver that was never added.
			if(isReceiverRegistered)
				this.unregisterReceiver(wifiScan);

		}
		catch (Exception e) {
			Logger.error("[WifiDetectionTest] (cleanup) Failed to unregisterReceiver " + e);
		}
	}

	/**
	 * Each scan broadcast is handled here. An empty result list is ignored, so the test keeps
	 * waiting for a later broadcast or the timeout; the first non-empty list stops both executors
	 * and passes.
	 */
	public BroadcastReceiver wifiScan = new BroadcastReceiver() {
		public void onReceive(Context c, Intent intent) {

			if (wManager == null )
				return;
			List<ScanResult> results = wManager.getScanResults();
			if(results.size() <= 0) {
				return;
			}
			timer.shutdownNow();
			startwifi.shutdownNow();
			internalTestDone(true, false);
		}
	};

	/**
	 * @return the current state of the location mode
	 * Device location mode options - Sensors Only , High or Quire Accuracy, Battery saving
	 * location_mode = 0 - if Location is disabled
	 * location_mode = 1 - Sensors Only
	 * location_mode = 2 - Battery saving
	 * location_mode = 3 - High or Quire Accuracy
	 */
	private int getLocationState()
	{
		try
		{
			// Yields LOCATION_MODE_OFF (0) when the setting is absent; an exception also yields 0.
			return Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		} catch (Exception e) {
			Logger.error("[WifiDetectionTest] (getLocationState) Failed to get Location mode " + e);
			return Settings.Secure.LOCATION_MODE_OFF;
		}
	}

	/**
	 * Returns the result of the putInt write, or false when the write throws.
	 */
	private boolean changeLocationState(int state)
	{
		boolean result = false;
		try {
			Logger.info("[WifiDetectionTest] (changeLocationState) This device >= Android O - changing location state to "  + state);
			result = Settings.Secure.putInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE, state);
			Logger.info("[WifiDetectionTest] (changeLocationState) result " + result + " location mode: " + getLocationState());
		}
		catch (Exception e)
		{
			Logger.error("[WifiDetectionTest] (changeLocationState) failed to change location status " + e);
		}
		return result;
	}

	private boolean hasLocationPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean isWifiEnabled(Context context)
	{
		WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
		return (wifiMgr != null && wifiMgr.isWifiEnabled());
	}

	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr 			= getString(R.string.wifi_network_detection_test_header);
		m_testInsturcionsStr 	= getString(R.string.wifi_network_detection_test_instructions);
		m_testTimeout			= 30;
	}

	/**
	 * If either key is missing, the catch restores the defaults only for views whose text is still
	 * empty. A title read before a missing instructions key stays in place.
	 */
	public void OverrideTexts()
	{
		try {
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		}
		catch(Exception e)
		{
			if(header.getText().equals("")) header.setText(m_testTitleStr);
			if(mTextStatus.getText().equals("")) mTextStatus.setText(m_testInsturcionsStr);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The spinner starts hidden and is shown by load once the test starts. ready() runs last,
		// after the views and ctx are in place.
		setContentView(R.layout.activity_diagnostics_generic_sec);
		header = (TextView)findViewById(R.id.generic_text_header_sec);
		Typeface myTypeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(myTypeface);
		mTextStatus = (TextView)findViewById(R.id.generic_text_instructions_sec);
		spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
		spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode.MULTIPLY);
		spinner.setVisibility(View.GONE);
		try {
			ImageView icon = (ImageView)findViewById(R.id.generic_icon_sec);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").toDrawable());
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Logger.error("[WifiDetectionTest] (onCreate) Failed to load test icon " + e);
		}

		ctx = this;
		mDiagnosticsProxy.ready();

	}

	public void internalOnTestStart(JSONObject params)
	{
		InitTestDefaultParams();

		OverrideTestDefaultParams(params);
		OverrideTexts();

		// Permission is checked before any setting is read or changed, so a denied test leaves the
		// device untouched.
		if(!hasLocationPermission(this)) {
			isTestCanceled = true;
			m_cancelMsg = "Missing Permission";
			internalOnTestCancel();
			return;
		}
		settingsStatus = new JSONObject();
		try {
			if (isAndroidOreoOrHigher) {
				settingsStatus.put("isLocationEnabled", getLocationState());
			}
			settingsStatus.put("isWifiEnabled", isWifiEnabled(this));
		}
		catch (JSONException e)
		{
			Logger.error("[WifiDetectionTest] (internalOnTestStart) Failed to get Settings status " + e);
		}

		m_bIsOnPauseCalledAfterTestDone = false;
		// The receiver is registered before either executor is scheduled, so a scan result can
		// never arrive unobserved.
		registerReceiver(wifiScan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		isReceiverRegistered = true;
		timer = Executors.newSingleThreadScheduledExecutor();
		startwifi = Executors.newSingleThreadScheduledExecutor();
		load(spinner);
		try
		{
			startwifi.schedule(startwificheck,  3, TimeUnit.SECONDS);
			// If "timeout" cannot be read, the exception is logged and only the already scheduled
			// scan start remains.
			timer.schedule(testTimer,  m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		}
		catch (Exception e) {
			Logger.error("[WifiDetectionTest] (internalOnTestStart) Failed to initialize testTimers " + e);
		}
	}

	/**
	 * Reports CANCELED when a permission or location failure set isTestCanceled, otherwise
	 * ABORTED, with m_cancelMsg as the reason.
	 */
	public void internalOnTestCancel()
	{
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(isTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		((WifiDetectionTest)ctx).finish();
	}
	
	public void internalTestDone(boolean passed, boolean timeout) {

		cleanup();
		if(passed)
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
		}else{
			// A non-pass comes from either the timeout ("Timeout") or any other caller ("Test
			// Failed").
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? "Timeout" : "Test Failed"));
		}
		((WifiDetectionTest)ctx).finish();
	}


	public void load(View view) {
		spinner.setVisibility(View.VISIBLE);

	}

}
