/*
 * Runs a mobile-data check as a diagnostics activity. When a test starts, any connected or
 * connecting WiFi is dropped, and a timeout and a data check are scheduled on two static
 * single-thread executors. The check reads the mobile NetworkInfo from the ConnectivityManager
 * saved at start and reports PASS, FAIL or CANCELED through mDiagnosticsProxy. On the paths where
 * the test dropped WiFi, it asks WifiManager to reconnect and waits for a connection before
 * reporting. Each finishing path calls cleanup, which stops both executors, before the result is
 * sent and the activity finishes. onCreate must run first, since it sets the views and the static
 * ctx that the start path uses.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DataConnectivityTest extends TestLibraryActivity implements DiagnosticsInterface  {
	
	public ProgressBar     spinner;
	public NetworkInfo     m_wInfo;
	public NetworkInfo     m_dataMgr;
	public WifiManager     m_wifiManager;
	public TextView        header;
	public TextView        mTextStatus;
	/**
	 * True only when internalOnTestStart itself disconnected WiFi; the check and cancel paths use
	 * it to decide whether to call reconnect.
	 */
	public boolean         m_bDisconnectedWifi;
	/**
	 * Static, so the executors are shared by all instances; each start replaces them and cleanup
	 * shuts down whichever are current.
	 */
	public static ScheduledExecutorService timer ;
	public static ScheduledExecutorService startdataCheck;
	public static Context ctx;
	public ConnectivityManager cm;
	/**
	 * Delay in seconds before the data check runs, well inside the default 15 second timeout.
	 */
	public final int m_timeToDataTesting    = 2;
	public String resultExtra;
	/**
	 * Counted down once per one-second sleep in verifyWifiIsConnected, so it bounds the WiFi wait
	 * in seconds.
	 */
	public int mAttemptesToRecoonectWifi;
	public Thread wifiReconnectionThread = null;
	
	@Override
	public void InitTestDefaultParams(){
		super.InitTestDefaultParams();
		m_testTitleStr = this.getString(R.string.data_network_detection_test_header);
		m_testInsturcionsStr = this.getString(R.string.data_network_detection_test_instructions);
		m_testTimeout = 15;
	}

	public void OverrideTexts() {
		// A missing testTitle or testInstructions key makes getString throw; the catch then fills
		// only views that are still empty, so a title already set from the params stays.
		try {
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));

		} catch (Exception e) { // fail to read override params
			if (header.getText().equals("")){
				header.setText(m_testTitleStr);			
			}
			if (mTextStatus.getText().equals("")){
				mTextStatus.setText(m_testInsturcionsStr);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic_sec);

		header = (TextView)findViewById(R.id.generic_text_header_sec);
		//Load custom font for TextView
		Typeface CF = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(CF);
		mTextStatus = (TextView)findViewById(R.id.generic_text_instructions_sec);
		spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);		

		spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, android.graphics.PorterDuff.Mode.MULTIPLY);
		spinner.setVisibility(View.GONE);
		
		try {
			ImageView icon = (ImageView)findViewById(R.id.generic_icon_sec);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").toDrawable());
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Logger.error("[DataConnectivityTest] (onCreate) failed to get timeout value setting to 15 sec");
		}

		// Stored statically so internalOnTestStart can fetch the connectivity service through it.
		ctx = this;
		
		mDiagnosticsProxy.ready();
	}

	// Fails the test as timed out
	public Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			// Reports FAIL with reason "Timeout"; it fires after the test's timeout unless cleanup
			// shut the timer down first.
			internalTestDone(false, true);
		}
	};

	private void cleanup(){
		// The flag is set before anything is stopped, and internalOnTestStart clears it again.
		// shutdownNow attempts to interrupt a task that is still running on either executor.
		m_bIsOnPauseCalledAfterTestDone = true;
		if (timer != null && !timer.isShutdown()){
			timer.shutdownNow();
		}
		if (startdataCheck != null && !startdataCheck.isShutdown()){
			startdataCheck.shutdownNow();
		}
		if (wifiReconnectionThread != null && wifiReconnectionThread.isAlive()){
			try{
				wifiReconnectionThread.interrupt();
			}catch (Exception e){
				Logger.error("[DataConnectivityTest] " +
						"(verifyWifiIsConnected) failed to interrupt thread " + e);
			}
		}
	}

	@Override
	public void internalOnTestStart(JSONObject testParams) {
		// Defaults go in before the overrides, so OverrideTexts has titles to fall back to.
		InitTestDefaultParams();
		OverrideTestDefaultParams(testParams);
		OverrideTexts();
		m_bIsOnPauseCalledAfterTestDone = false;
		// If this block throws, both NetworkInfo fields are nulled, which the data check later
		// turns into a CANCELED result.
		try {
			m_bDisconnectedWifi=false;
			cm = (ConnectivityManager) ctx
			        .getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm != null){
				m_wInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			m_wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			// Disconnect WiFi if it is connected
			if (m_wInfo.isConnectedOrConnecting()){
				m_wifiManager.disconnect();
				m_bDisconnectedWifi=true;
			}	

		} catch (Exception e) {
			m_wInfo = null;
			m_dataMgr = null;
		}
		int _timeout;
		try {
			// A missing or non-integer timeout falls back to 15 seconds.
			_timeout = testParams.getInt("timeout");
		} catch (JSONException e) {
			_timeout = 15;
			Logger.error("[DataConnectivityTest] " +
					"(internalOnTestStart) failed to get timeout value setting to 15 sec" + e);
		}
		
		try {
			mAttemptesToRecoonectWifi = testParams.getInt("waitForWifiInSeconds");
		} catch (JSONException e) {
			mAttemptesToRecoonectWifi = 10; // by default try to reconnect Wifi for 10 seconds
			Logger.error("[DataConnectivityTest] " +
						"(internalOnTestStart) failed to get waitForWifiInSeconds value setting to 10 sec" + e);
		}
		
		// New executors are made on each start, since cleanup leaves the previous ones shut down
		// and a shut-down executor rejects new tasks.
		timer = Executors.newSingleThreadScheduledExecutor();
		startdataCheck = Executors.newSingleThreadScheduledExecutor();
		load(spinner);
		try{
			// With the defaults the data check runs at 2 s and the timeout at 15 s, so the check
			// normally reports first and its cleanup cancels the timer.
			timer.schedule(testTimer, _timeout, TimeUnit.SECONDS);
			startdataCheck.schedule(startDataCheckRunnable,m_timeToDataTesting,TimeUnit.SECONDS);
		}catch(Exception e){
			Logger.error("[DataConnectivityTest] " +
					"(internalOnTestStart) failed to schedule timer Exception: " + e);
		}
	}


	public Runnable startDataCheckRunnable = new MCERunnable(mThrowableHandler){
		@Override
		public void mce_run(){
			CheckDataConnectivity();
		}
	};

	// load spinner
	public void load(View v) {
		spinner.setVisibility(View.VISIBLE);
	}


	/**
	 * Runs on the startdataCheck thread. Null mobile or WiFi info gives CANCELED with "Hardware
	 * isn't available". A connected or connecting mobile network gives PASS "Connected". Otherwise
	 * the result is FAIL, with a reason that says whether the test had turned WiFi off.
	 */
	private void CheckDataConnectivity() {
		m_dataMgr = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (m_dataMgr == null || m_wInfo == null) {
			
			resultExtra = "Hardware isn't available";
			if (m_bDisconnectedWifi){
				m_wifiManager.reconnect();
			}
			TestCancelled();
			
		} else {
			if(m_dataMgr.isConnectedOrConnecting()) {
				resultExtra = "Connected";
				if (m_bDisconnectedWifi){
					m_wifiManager.reconnect();
					// Blocks here until WiFi is back or the wait runs out, so the result is sent
					// only afterwards.
					wifiReconnectionThread = verifyWifiIsConnected();
				}
				internalTestDone(true, false);
				
			} else {
				
				if (m_bDisconnectedWifi){
					m_wifiManager.reconnect();
					wifiReconnectionThread = verifyWifiIsConnected();

					resultExtra = "Disconnected, WiFi is turned on.";
				} else {
					resultExtra = "Disconnected";
				}
				
				internalTestDone(false, false);
			}
		}
	}
	
	

	//Using thread to wake up every 1 second and check for connection
	public Thread verifyWifiIsConnected(){
		
		Thread wifiThread = new Thread(){
			
			@Override
			public void run() {
				try {
					// With the default of 10 the loop can run for counter values 10 down to 0,
					// that is 11 one-second sleeps, before giving up; an interrupt ends it through
					// the catch.
					while (!isWifiConnected() && mAttemptesToRecoonectWifi >= 0) {
						mAttemptesToRecoonectWifi--;
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					Logger.error("[DataConnectivityTest] " +
							"(verifyWifiIsConnected) failed to sleep " + e);
				}
			}
		};
		
		wifiThread.start();
		
		try {
			// join makes the caller wait for the loop to finish, so the returned thread has
			// normally already ended.
			wifiThread.join();
		} catch (InterruptedException e) {
			Logger.error("[DataConnectivityTest] " +
					"(verifyWifiIsConnected) failed to join thread " + e);
		}
		
		return wifiThread;
		
	}
	
	public boolean isWifiConnected(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any active network in the CONNECTED state counts, whatever its type.
		NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
	    return activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Used when the hardware info is missing; it reports CANCELED with resultExtra as the reason.
	 */
	public void TestCancelled(){		
    	cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason(resultExtra));
		finish();
	}

	@Override
	public void internalTestDone(boolean isSucceed, boolean isTimedOut){				
    	cleanup();
		if(isSucceed){
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.PASS).reason(resultExtra));
		}
		else{
			// A timeout replaces resultExtra with "Timeout" as the reason.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.FAIL).reason(isTimedOut ? "Timeout" : resultExtra));
		}
		finish();
	}

	@Override
	public void onTestCancelBackKey() {
		// Both back-key paths set the same message and go through onTestCancel.
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	@Override
	public void internalOnTestCancel(){
		// This path calls cleanup so the static schedulers stop before the result is sent.
		cleanup();
		// Reconnects only if this test dropped WiFi; m_wifiManager is still null when a cancel
		// comes before any start.
		if (m_bDisconnectedWifi && m_wifiManager != null){
			m_wifiManager.reconnect();
		}
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void onBackPressed() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

}
