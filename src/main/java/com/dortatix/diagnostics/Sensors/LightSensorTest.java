/*
 * Runs an interactive light-sensor diagnostic in which the user covers and uncovers the sensor a
 * configured number of times. internalOnTestStart loads parameters, registers this activity as a
 * fastest-rate listener on the light sensor, dims the screen, shows a progress dialog and arms a
 * five-second watchdog. onSensorChanged first gathers baseline readings and averages them. It then
 * expresses each reading as a percentage of that baseline and toggles a covered/uncovered state on
 * sharp drops and rises, tinting the background while covered. Reaching the required number of
 * uncovers passes the test, while the test timer, scheduled once the baseline is fixed, fails it
 * with a timeout. internalTestDone and both cancel methods call cleanup, which restores
 * brightness, dismisses the dialog and shuts down both static schedulers.
 */
package com.dortatix.diagnostics.Sensors;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightSensorTest extends SensorLibraryActivity implements DiagnosticsInterface
{
	public RelativeLayout container;
	public int screenWidth, screenHeight;
	/**
	 * isGap is true while the sensor is treated as uncovered, meaning the next sharp drop counts
	 * as a cover.
	 */
	public boolean isGap, startCounting = true;
	/**
	 * lastPercent is the previous frame's percentage of the baseline, and lastPercentToCompare is
	 * the percentage recorded at the last cover/uncover toggle.
	 */
	public double lastPercentToCompare, lastPercent;
	public String BackgroundColor, progressBarText;
	public float rate;
	public TextView mTextStatus,header;
	/**
	 * mIlluminaceCount counts completed uncover events, and the test passes once it reaches
	 * mMaxCoverLightSensorTimes.
	 */
	public int mIlluminaceCount,mMaxCoverLightSensorTimes;
	public static Context ctx;
	public String[] bottomLightSensorDevices;
	/**
	 * 51 doubles as the dim level written to settings and as a marker: while it is unchanged,
	 * revertBrightnessChange writes no brightness back.
	 */
	public int currentBrightness = 51;
	public int currentBrightnessState = 0;
	public boolean isSensorResponding = false;
	public boolean isTestCanceled = false;
	public ProgressDialog dialog;
	private static final String Tag = "[LightSensorTest]";
	public boolean bDidntDisplayMsg;
	/**
	 * Baseline readings taken before the sensor is covered, averaged by getAverage.
	 */
	public ArrayList<Float> defaultValuesArr = new ArrayList<>();
	/**
	 * Static schedulers are created in internalOnTestStart and shut down and nulled in cleanup.
	 */
	public static ScheduledExecutorService sensorNotResponding = null;
	public static ScheduledExecutorService testTimerRunnable = null;

	public Runnable sensorNotRespondingRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run(){
			// No event arrived within the five seconds, so the test fails, using m_cancelMsg as
			// its reason.
			if(!isSensorResponding) {
				TestLibraryActivity.m_cancelMsg = "Sensor isn't responding";
				internalTestDone(false, false);
				return;
			}

			// Fewer than 10 baseline samples arrived in time, so sampling stops early. Setting
			// timerReached sends later events into the comparison branch. Because averageValue is
			// computed here, onSensorChanged will not schedule the test timer a second time.
			if(defaultValuesArr.size() < 10){
				timerReached = true;
				averageValue = getAverage(defaultValuesArr);
				if(dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				testTimerRunnable.schedule(testTimer, testTimeout, TimeUnit.SECONDS);
				Logger.log(Tag +" collected averageValue: " + averageValue);
			}
		}
	};


	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.light_sensor_test_header);
		m_testInsturcionsStr = getString(R.string.light_sensor_test_instructions);
		m_testAskTitle = getString(R.string.light_sensor_test_askHeader);
		m_testDescriptionStr = getString(R.string.light_sensor_test_description);
		// These defaults mirror the fallbacks in internalOnTestStart: testParam01 is the cover
		// tint, 03 and 05 are rate percentages, and 04 is the number of covers needed.
		m_testTimeout = 20;
		m_testParam2 = 10000;
		m_testParam1 = "#CCCCCC";
		m_testParam3 = 20;
		m_testParam4 = 3;
		m_testParam5 = 35;
	}

	@Override
	public void OverrideTestDefaultParams(JSONObject json)
	{
		super.OverrideTestDefaultParams(json);
		initTestKey("testParam03", json);
		initTestKey("testParam04", json);
		initTestKey("testParam05", json);
	}

	private void getScreenDimensions()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
	}

	/**
	 * bWasFound selects the bottom-sensor instructions. If any JSON lookup throws, only the fields
	 * still empty get the built-in strings, so a title set before the failure is kept.
	 */
	public void OverrideTexts(JSONObject json, boolean bWasFound)
	{
		try
		{
			header.setText(TestLibraryActivity.m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(TestLibraryActivity.m_jsonTestParams.getString("testInstructions"));
			if(bWasFound)
			{
				mTextStatus.setText(json.getString("bottomSensorTestInstructions"));
			}
		}
		catch (Exception e)
		{
			Logger.log(Tag + " (OverrideTexts) Exception " + e);
			if (header.getText().equals(""))
			{
				header.setText(m_testTitleStr);
			}
			if (mTextStatus.getText().equals(""))
			{
				mTextStatus.setText(m_testInsturcionsStr);
			}
		}
	}

	private void reduceBrightnessLevel()
	{
		try
		{
			// The mode is saved before permission is checked, so a later revert can still see the
			// original mode.
			this.currentBrightnessState = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			// Settings.System writes need the WRITE_SETTINGS grant; without it, brightness is left
			// untouched.
			if (!hasWritePermission(this))
			{
				return;
			}
			if (this.currentBrightnessState != 0)
			{
				try
				{
					// Mode 0 is manual, and it is needed so the fixed brightness below is not
					// overridden by auto brightness.
					Settings.System.putInt(this.getContentResolver(), "screen_brightness_mode", 0);
				}
				catch (Exception e)
				{
					Logger.log(Tag + " (reduceBrightnessLevel) Exception1: " + e);
				}
			}
			this.currentBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
			int brightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// System brightness is on a 0–255 scale while window brightness is 0–1, so 51 becomes
			// 0.2.
			lp.screenBrightness = brightness / (float) 255;
			getWindow().setAttributes(lp);
		}
		catch (Exception e)
		{
			Logger.log(Tag + " (reduceBrightnessLevel) Exception2: " + e);
		}
	}

	private void revertBrightnessChange()
	{
		// currentBrightness stays 51 if reduceBrightnessLevel never saved the user's value, and
		// then nothing is restored.
		if (currentBrightness != 51)
		{
			if (!hasWritePermission(this))
			{
				return;
			}
			try
			{
				Settings.System.putInt(this.getContentResolver(), "screen_brightness", currentBrightness);
			}
			catch (Exception e)
			{
				Logger.log(Tag + " (revertBrightnessChange) Exception: " + e);
			}
		}
		if (currentBrightnessState != 0)
		{
			try
			{
				Settings.System.putInt(this.getContentResolver(), "screen_brightness_mode", currentBrightnessState);
			}
			catch (Exception e)
			{
				Logger.log(Tag + " (revertBrightnessChange) Exception: " + e);
			}
		}
	}

	private boolean hasWritePermission(Context context)
	{
		return Settings.System.canWrite(context);
	}

	private void initTestDialog()
	{
		try
		{
			int currentApiVersion = android.os.Build.VERSION.SDK_INT;
			dialog = new ProgressDialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
			dialog.setCancelable(false);
			dialog.setMessage(progressBarText);
			dialog.show();
		}
		catch (Exception e)
		{
			Logger.log(Tag + " (initTestDialog) Exception " + e);
			dialog = null;
		}
	}

	/**
	 * Returns true when any entry is a case-insensitive substring of Build.MODEL; a null or empty
	 * list gives false.
	 */
	private boolean isSensorInBottom(String[] bottomDevices)
	{
		boolean result = false;
		if (bottomDevices != null && bottomDevices.length > 0)
		{
			for (String bottomDevice : bottomDevices)
			{
				if (Build.MODEL.toLowerCase().contains(bottomDevice.toLowerCase()))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void internalOnTestStart(JSONObject json) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(json);

		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;
		// Fresh single-thread schedulers for each run, since cleanup from a previous run shut down
		// and nulled the static ones.
		testTimerRunnable = Executors.newSingleThreadScheduledExecutor();
		sensorNotResponding = Executors.newSingleThreadScheduledExecutor();

		bDidntDisplayMsg = true;
		try
		{
			// If the key is absent, bottomLightSensorDevices keeps its previous value, which is
			// null on a first run, and isSensorInBottom treats null as false.
			JSONArray lightSensorDevicesJSONArr = json.getJSONArray("bottomLightSensorDevices");
			bottomLightSensorDevices = new String[lightSensorDevicesJSONArr.length()];
			for (int i = 0; i < lightSensorDevicesJSONArr.length(); i++)
			{
				bottomLightSensorDevices[i] = lightSensorDevicesJSONArr.getString(i);
			}
		}
		catch (JSONException e)
		{
			Logger.log(Tag + " (internalOnTestStart) Failed to get bottomLightSensorDevices " + e);
		}
		OverrideTexts(json, isSensorInBottom(bottomLightSensorDevices));

		try {
			BackgroundColor = TestLibraryActivity.m_jsonTestParams.getString("testParam01");
		} catch(Exception e){
			BackgroundColor = "#CCCCCC";
		}

		try
		{
			// Percentages become fractions, e.g. 20 becomes 0.2.
			rate = TestLibraryActivity.m_jsonTestParams.getInt("testParam03") / 100f;
		}
		catch (Exception e)
		{
			rate = 20 / 100f;
		}
		// Devices whose name begins with this exact, case-sensitive prefix use testParam05
		// (default 35%) instead of testParam03.
		if (getDeviceName().substring(0, 3).equals("HTC"))
		{
			try
			{
				rate = TestLibraryActivity.m_jsonTestParams.getInt("testParam05") / 100f;
			}
			catch (Exception e)
			{
				rate = 35 / 100f;
			}
		}
		try
		{
			mMaxCoverLightSensorTimes = TestLibraryActivity.m_jsonTestParams.getInt("testParam04");
		}
		catch (Exception e)
		{
			mMaxCoverLightSensorTimes = 3;
		}

		try
		{
			progressBarText = json.getString("progressBarText");
		}
		catch (Exception e)
		{
			Logger.log(Tag + " (internalOnTestStart) failed to get progressBarText Exception: " + e);
			progressBarText = getString(R.string.light_sensor_test_progress_bar_text);
		}

		try
		{
			int nSensorNum = SensorLibraryActivity.getSensorNum("LIGHT");
			if (nSensorNum > -1)
			{
				mSensor = mSensorManager.getDefaultSensor(nSensorNum);
				if (mSensor == null)
				{
					Logger.log("[LightSensorTest] called test cancelled");

					// isTestCanceled makes internalOnTestCancel report CANCELED rather than
					// ABORTED.
					isTestCanceled = true;
					TestLibraryActivity.m_cancelMsg = "Hardware isn't available";
					internalOnTestCancel();
					return;
				}
				else
				{
					mIlluminaceCount = 0;
					// SENSOR_DELAY_FASTEST fills the baseline buffer quickly and catches short
					// cover gestures.
					mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
				}
			}
			else
			{
				mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("Wrong parameters"));
				finish();
			}
			reduceBrightnessLevel();
			initTestDialog();
		}
		catch (Exception e)
		{
			Logger.log(Tag + " (internalOnTestStart) Exception " + e);
		}

		try {
			testTimeout = TestLibraryActivity.m_jsonTestParams.getInt("timeout");
		} catch (Exception e) {
			testTimeout = 20;
		}

		// Watchdog: after five seconds it fails the test if no reading arrived, or ends baseline
		// sampling early if readings are few.
		if(sensorNotResponding != null){
			sensorNotResponding.schedule(sensorNotRespondingRunnable, 5, TimeUnit.SECONDS);
		}

	}

	private void ChangeBackgroundColorIndication()
	{
		try
		{
			container.setBackgroundColor(Color.parseColor(this.BackgroundColor));
			getWindow().getDecorView().setBackgroundColor(Color.parseColor(this.BackgroundColor));
		}
		catch (Exception e)
		{
			Logger.log(Tag + " (ChangeBackgroundColorIndication) Exception " + e);
		}
	}

	private void ChangeBackgroundColorBackIndication()
	{
		try
		{
			container.setBackgroundColor(Color.parseColor("#ffffff"));
			getWindow().getDecorView().setBackgroundColor(Color.parseColor("#ffffff"));
		}
		catch (Exception e)
		{
			Logger.log(Tag + " (ChangeBackgroundColorBackIndication) Exception " + e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);

		header = (TextView) findViewById(R.id.generic_text_header);
		Typeface font = TestLibraryActivity.m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(font);
		isGap = true;
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
		container = (RelativeLayout) findViewById(R.id.generic_relative_header);

		getScreenDimensions();
		// The cover image is sized to a square 60% of the screen width, e.g. 648 px on a 1080 px
		// wide screen.
		float sensorIconSize = (float) ((screenWidth * 0.6));

		try
		{
			ImageView sensorIcon = (ImageView) findViewById(R.id.generic_icon);
			ImageView cannonFullImage = (ImageView) findViewById(R.id.generic_image_full);

			ViewGroup.LayoutParams params = cannonFullImage.getLayoutParams();
			params.height = params.width = (int) sensorIconSize;

			cannonFullImage.setLayoutParams(params);
			SvgDrawable mSensorIcon = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg");
			SvgDrawable mCannonFullImage = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("sensorcover.svg");
			sensorIcon.setImageDrawable(mSensorIcon.getDrawable());
			cannonFullImage.setImageDrawable(mCannonFullImage.getDrawable());

			sensorIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			cannonFullImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch (Exception e)
		{
			Logger.log(Tag + " (onCreate) Exception: " + e);
		}

		// Static ctx is used by internalTestDone to finish this activity.
		ctx = this;
		mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return true;
	}

	/**
	 * -1 means the baseline is not yet computed; getAverage also returns -1 when no sample was
	 * positive.
	 */
	public float averageValue = -1.0f;


	private void cleanup(){
		// Set before the dialog and schedulers are torn down, so pause handling after the test
		// knows it has ended.
		m_bIsOnPauseCalledAfterTestDone = true;
		revertBrightnessChange();
		try
		{
			if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
		}
		catch (Exception e)
		{
			Logger.log(Tag + " (cleanup) Exception: " + e);
		}
		if(sensorNotResponding != null){
			// shutdownNow drops the pending watchdog or test timer, so neither can report a second
			// result after this one.
			sensorNotResponding.shutdownNow();
			sensorNotResponding = null;
		}

		if(testTimerRunnable != null){
			testTimerRunnable.shutdownNow();
			testTimerRunnable = null;
		}
	}

	public int testTimeout = 20;

	public Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run(){
			internalTestDone(false, true);
		}
	};
	public boolean timerReached = false;

	@Override
	public void internalTestDone(boolean bIsPass, boolean timeout){
		cleanup();

		String reason = "";
		DiagnosticsResultBuilder builder;
		if (bIsPass) {
			builder = new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS);
			reason = "Test Success";
		} else {
			builder = new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL);
			// Reason priority on failure: a timeout first, then the stored cancel message if the
			// sensor never responded, otherwise a generic failure.
			if(timeout)
				reason = "Timeout";
			else if(isSensorResponding == false && m_cancelMsg.length() > 0)
				reason = TestLibraryActivity.m_cancelMsg;
			else
				reason = "Test Failed";
		}
		builder.reason(reason);
		mDiagnosticsProxy.done(builder);
		((LightSensorTest)ctx).finish();
	}

	/**
	 * Only positive readings are averaged. For example, [0, 100, 200] gives 150, and a list with
	 * no positive value gives -1.
	 */
	private float getAverage(ArrayList<Float> dataVals){
		float avgVal = 0.0f;
		int validCount = 0;
		Iterator it =  dataVals.iterator();
		while(it.hasNext()){
			float val = (Float)it.next();

			if(val > 0) {
				validCount++;
				avgVal += val;
			}
		}

		if(validCount > 0){
			avgVal /= (float)validCount;
		}

		if(avgVal > 0f)
			return avgVal;
		else
			return -1f;
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent){
		super.onSensorChanged(sensorEvent);
		isSensorResponding = true;

		// Collects up to 11 samples, since the check runs before each add, unless the watchdog has
		// already ended sampling.
		if(defaultValuesArr.size() <= 10 && !timerReached){
			defaultValuesArr.add(sensorEvent.values[0]);
		} else {
			// The first event after sampling fixes the baseline, dismisses the dialog and starts
			// the timeout countdown.
			if (averageValue == -1.0f) {
				averageValue = getAverage(defaultValuesArr);
				startCounting = true;
				if(dialog != null)
					dialog.dismiss();

				testTimerRunnable.schedule(testTimer, testTimeout, TimeUnit.SECONDS);
			}
			// res is the reading as a percentage of the baseline, and diffBetweenFrames is the
			// change from the previous frame relative to res. With a baseline of 200, a reading of
			// 40 gives res 20, and coming from 100 the diff is (20-100)*100/20 = -400, a cover. A
			// later reading of 200 gives res 100 and a diff of 80, an uncover. A reading of 0
			// makes the diff negative infinity when lastPercent is positive, which still counts as
			// a drop.
			double res = ((sensorEvent.values[0] * 100.0f) / averageValue);
			double diffBetweenFrames = ((res - lastPercent) * 100) / res;

			// A sharp drop marks the sensor as covered, a sharp rise as uncovered again
			if (diffBetweenFrames < -50 || lastPercentToCompare - res > 50)
			{
				// isGap allows only alternating transitions, so repeated drops while already
				// covered do not re-trigger.
				if (isGap)
				{
					ChangeBackgroundColorIndication();
					lastPercentToCompare = res;
					isGap = false;
				}
			}
			else if (diffBetweenFrames > 50 || lastPercentToCompare - res < -50)
			{
				if (!isGap)
				{
					ChangeBackgroundColorBackIndication();
					lastPercentToCompare = res;
					// One full cover-then-uncover cycle is counted only on the uncover.
					mIlluminaceCount++;
					isGap = true;
				}
			}

			// bDidntDisplayMsg ensures the pass is reported once even if more events arrive before
			// the activity closes.
			if ((mIlluminaceCount >= mMaxCoverLightSensorTimes) && bDidntDisplayMsg)
			{
				ChangeBackgroundColorBackIndication();
				bDidntDisplayMsg = false;

				internalTestDone(true, false);
			}

			lastPercent = res;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i)
	{
		super.onAccuracyChanged(sensor, i);
	}

	@Override
	public void onBackPressed()
	{
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Avoids repeating the manufacturer. Build.MODEL is returned capitalized when it already
	 * starts with Build.MANUFACTURER; otherwise the capitalized manufacturer is joined to the
	 * model by a space.
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public void TestCancelled()
	{
		cleanup();
		m_bIsOnPauseCalledAfterTestDone = true;
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
		finish();
	}

	// Reports the test as canceled or aborted and closes the activity
	@Override
	public void internalOnTestCancel()
	{
		cleanup();
		// CANCELED only when isTestCanceled was set for a missing sensor. Other cancels, such as
		// the back key, report ABORTED with the stored message.
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(isTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).reason(TestLibraryActivity.m_cancelMsg));
		finish();
	}
}
