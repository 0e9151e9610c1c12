/*
 * Checks that device location is enabled. On start, if the secure location mode is OFF, it tries
 * to write high-accuracy mode. After 3 seconds a single-thread executor reads the mode and reports
 * PASS when it is not OFF and FAIL otherwise. cleanup stops the executors and, only if the start
 * step had switched location on, writes OFF back. internalTestDone and internalOnTestCancel both
 * run cleanup before sending the result and finishing. onCreate must run first because it sets the
 * views used by OverrideTexts and the static ctx read by the delayed check.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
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

import org.json.JSONObject;

public class GPS_STATUS extends TestLibraryActivity implements DiagnosticsInterface {

	public static Context ctx;
	public ProgressBar spinner;
	public TextView header;
	public TextView mTextStatus;
	/**
	 * Static and shared by all instances; internalOnTestStart replaces it and cleanup shuts it
	 * down.
	 */
	public static ScheduledExecutorService startGPSStatusCheck;
	public static ScheduledExecutorService timer;
	/**
	 * Set only when the start step wrote high-accuracy mode successfully; cleanup reverts location
	 * to OFF only when it is true.
	 */
	public boolean mIsLocationChangedDuringTest = false;

	@Override
	public void InitTestDefaultParams(){
		super.InitTestDefaultParams();
		m_testTitleStr = this.getString(R.string.GPS_test_header);
		m_testInsturcionsStr = this.getString(R.string.GPS_test_instructions);
	}

	public void OverrideTexts() {
		// A missing key makes getString throw, and then only views that are still empty get the
		// default texts.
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
			// setLayerType exists only from Honeycomb on, hence the SDK check.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			Logger.error("[GPS_STATUS] (onCreate) failed to load resources Exception " + e);
		}


		// Stored statically for the check that runs on the executor thread.
		ctx = this;
		
		mDiagnosticsProxy.ready();
	}

	private void cleanup() {
		if (startGPSStatusCheck != null){
			startGPSStatusCheck.shutdownNow();
		}
		if (timer != null){
			timer.shutdownNow();
		}
		if (mIsLocationChangedDuringTest){
			// Called before the result is sent, so a run that enabled location turns it back off
			// after isLocationEnabled has already been read.
			Logger.info("[GPS_STATUS] (changeLocationState) revert location change during the text, result " + changeLocationState(this, Settings.Secure.LOCATION_MODE_OFF));
		}
	}

	/**
	 * Returns the current location mode read from Settings.Secure,
	 * LOCATION_MODE_OFF if it is not set.
	 */
	public static int getLocationMode(Context context) {
		return Settings.Secure.getInt(context.getContentResolver(),
				Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
	}

	/**
	 * Returns true if location is enabled in any mode.
	 */
	public static boolean isLocationEnabled(Context context) {
		return getLocationMode(context) != Settings.Secure.LOCATION_MODE_OFF;
	}

	/**
	 * Writes the given location mode to Settings.Secure, returns true if the change was allowed.
	 */
	private boolean changeLocationState(Context context, int stateToChange) {
		try {
			// putInt returns false when the write fails. Any exception also yields false, such as
			// a SecurityException when the app may not write secure settings. In both cases the
			// caller leaves mIsLocationChangedDuringTest false.
			return Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, stateToChange);
		} catch (Exception e) {
			Logger.error("[GPS_STATUS] (changeLocationState) failed to change location status " + e);
			return false;
		}
	}

	@Override
	public void internalOnTestStart(JSONObject testParams) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(testParams);
		OverrideTexts();
		// Example: the mode is OFF and the write succeeds, so the flag is true. The check at 3 s
		// then sees high accuracy and reports PASS, and cleanup writes OFF back. If the write
		// fails, the mode stays OFF and the result is FAIL "Test Failed".
		if (getLocationMode(this) == Settings.Secure.LOCATION_MODE_OFF){
			mIsLocationChangedDuringTest = changeLocationState(this, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
			Logger.info("[GPS_STATUS] (internalOnTestStart) location is turned off, changed to on, result: " + mIsLocationChangedDuringTest);
		}
		load(spinner);
		startGPSStatusCheck = Executors.newSingleThreadScheduledExecutor();
		timer = Executors.newSingleThreadScheduledExecutor();
		startGPSStatusCheck.schedule(startGPS, 3, TimeUnit.SECONDS);
		}

	public Runnable startGPS= new MCERunnable(mThrowableHandler){
		@Override
		public void mce_run(){
			// Reads the mode through the static ctx; the second argument is false here, so this
			// path never reports "Timeout".
			internalTestDone(isLocationEnabled(ctx), false);
		}
	};

	// load spinner
	public void load(View v) {
		spinner.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both menu callbacks return true without acting on the menu or the item.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	
	@Override
	public void internalTestDone(boolean isSucceed, boolean isTimedOut){ // TODO: CHECK IF TIMEDOUT
    	cleanup();
		if(isSucceed){
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success"));
		}
		else{
			// The reason tells a timeout apart from a check that found location off.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.FAIL).reason(isTimedOut ? "Timeout" : "Test Failed"));
		}
		finish();
	}

	@Override
	public void internalOnTestCancel(){
        cleanup();
	    // Reports ABORTED with whatever m_cancelMsg holds when the cancel arrives.
	    mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
	    finish();
	}
	
}
