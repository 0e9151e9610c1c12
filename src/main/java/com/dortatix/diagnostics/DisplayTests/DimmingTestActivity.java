/*
 * Runs a screen dimming check. Once the test starts with write-settings permission, it saves the
 * current system brightness, window brightness and brightness mode, and sets the screen bright.
 * After three seconds a timer thread alternates bright and dim steps half a second apart. When the
 * steps run out, the screen is brightened and the user is asked whether dimming worked, with a
 * separate alert timeout running while the question is open. Completion and cancellation both go
 * through cleanup, which stops the three executors and restores automatic mode if the test
 * switched it off, and then the saved brightness is written back.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import androidx.core.content.ContextCompat;
import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DimmingTestActivity extends TestLibraryActivity implements
		DiagnosticsInterface {
	public TextView header;
	public TextView mTextStatus;

	/**
	 * Set to this activity in onCreate; settings writes, the askUser prompt and the brightness
	 * restore in internalTestDone all go through this static reference.
	 */
	public static Context ctx = null;
	
	public boolean m_testDone = false;
	
	/**
	 * Counts the steps done in the current run; the dimming loop resets it to zero when it ends,
	 * and internalOnTestStart resets it before each run.
	 */
	public int m_dimScreenTimes = 0;
	/**
	 * Total bright and dim steps, twice testParam01: the default of 10 cycles gives 20 steps,
	 * about 10 seconds at half a second per step.
	 */
	public int m_dimMaxTimes = 0;//standard 20
    /**
     * Delay before timerToDimm starts the dimming loop.
     */
    public final int m_timeToStartDimming = 3; //seconds

	/**
	 * Holds the overall test timeout; DisplayTestMessage shuts it down once the user is asked, so
	 * after that only alertTimer can end the test as timed out.
	 */
	public static ScheduledExecutorService dimmingTimer = null;
	public static ScheduledExecutorService timerToDimm = null;
    public ScheduledExecutorService alertTimer = null;
	
	public int currentBrightnessValue;
    public float currentBrightnessPercentage;
    /**
     * True only when initCurrBrightness managed to switch from automatic to manual mode; cleanup
     * uses it to switch automatic back on.
     */
    public boolean isBrightnessModeChanged = false;
    public int currentBrightnessState;
    /**
     * Makes internalOnTestCancel report CANCELED instead of ABORTED; it is set only when
     * write-settings permission is missing.
     */
    public boolean isTestCanceled = false;
    /**
     * Set once initCurrBrightness has run, so a cancel before that point writes no brightness
     * values.
     */
    public boolean isBrightnessSaved = false;
	
	/**
	 * Runs when the delay on dimmingTimer or alertTimer expires and reports a failure with reason
	 * Timeout.
	 */
	public final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

    // runs the dimming cycle on the timer thread
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			// Calling run rather than start executes the loop body on timerToDimm's executor
			// thread; the Thread object itself is not started.
			dimmingThread.run();
		}
	};

    /*permission*/
	private boolean hasWriteSettingsPermission(){
		// From Android M on, WRITE_SETTINGS is a special permission checked with canWrite; on
		// older versions a plain permission check is used, where 0 means PERMISSION_GRANTED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite(this);
		return ContextCompat.checkSelfPermission(getApplicationContext(),"android.permission.WRITE_SETTINGS") == 0;
	}

	private void initCurrBrightness() {
		try {
			//get system brightness
			currentBrightnessValue =  Settings.System.getInt(
					ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			//get screen brightness percentage
			currentBrightnessPercentage = getWindow().getAttributes().screenBrightness;
			currentBrightnessState = android.provider.Settings.System.getInt(
					ctx.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			//since we are dimming the brightness, we need to first change to manual mode.
			if (currentBrightnessState ==  Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
				try {
					// putInt reports whether the write succeeded; if it throws instead, the flag
					// stays false and cleanup will not touch the mode.
					isBrightnessModeChanged = Settings.System.putInt(
							ctx.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				}catch (Exception ex){
					Logger.log("[DimmingTestActivity] (initCurrBrightness) Exception: " + ex);
				}
			}

			Logger.log("[DimmingTestActivity] (initCurrBrightness) currentBrightnessValue: " + currentBrightnessValue +
					" currentBrightnessPercentage: " + currentBrightnessPercentage +
					" currentBrightnessState: " + currentBrightnessState);
		} catch(Exception ex) {
			// Fallback values used when the settings can't be read. The restore in
			// internalTestDone or internalOnTestCancel then writes these values instead of the saved ones.
			currentBrightnessValue = 1000;
			currentBrightnessPercentage = 1000;
		}
	}

    /**
     * Sets both the system brightness level and this window's brightness, posting the writes to
     * the main thread and then sleeping on the calling thread.
     */
    public void DimScreen(float fDimPercentage, int brightnessValue){
	    // System brightness is kept to 0 to 255 by taking the value modulo 256: the bright step's
	    // 1000 becomes 232 and the dim step's 1 stays 1.
	    final int fDimValue = brightnessValue % 256;

		try {
		    new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
	            @Override
	            public void mce_run() {

		            try {
				        //change system brightness
				        Settings.System.putInt(
				                ctx.getContentResolver(),
				                Settings.System.SCREEN_BRIGHTNESS,
				                fDimValue);
				    }catch (Exception ex){
				        Logger.log("[DimmingTestActivity] (mce_run) Exception: " + ex);
				    }

                    try {
	                    WindowManager.LayoutParams layout = getWindow().getAttributes();
	                    // The dim step passes 0.1 here, the bright step 1000.
	                    layout.screenBrightness = fDimPercentage;
	                    getWindow().setAttributes(layout);
                    }catch (Exception ex){
	                    Logger.log("[DimmingTestActivity] (mce_run) Exception: " + ex);
                    }
                }
		    });

			// Blocks whichever thread called DimScreen for 500 ms; inside the dimming loop this
			// sets the length of each step.
			Thread.sleep(500);
		
	    }catch (Exception ex){
		    Logger.log("[DimmingTestActivity] (DimScreen) Exception " + ex);
	    }
	}

	@Override
	public void InitTestDefaultParams() {

		super.InitTestDefaultParams();

		m_testTitleStr = getString(R.string.dimming_test_header);
		m_testInsturcionsStr = getString(R.string.dimming_test_instructions);
		m_testAskTitle = getString(R.string.dimming_test_askHeader);
		m_testDescriptionStr = getString(R.string.dimming_test_description);
		
		// Defaults for the overall timeout in seconds, the number of dim cycles and the answer
		// timeout in seconds.
		m_testTimeout = 18;
		m_testParam1 = 10; //dim cycles
		m_alertTimeout = 10;
	}
	
	/**
	 * Takes the title and instructions from the test JSON; if either lookup throws, only views
	 * whose text is still empty get the built-in strings, so a title already set from JSON is
	 * kept.
	 */
	public void OverrideTexts() {
		try {
			// Set title
			header.setText(m_jsonTestParams.getString("testTitle"));
			// Set instruction text
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));

		} catch (Exception ex) {
			if (header.getText().equals(""))
				header.setText(m_testTitleStr);
			if (mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);
		}
	}
	
	@Override
	public void internalOnTestCancel() {
		m_testDone = true;

		// CANCELED comes only from the missing-permission path; any other cancel, such as the back
		// key, is reported as ABORTED.
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(isTestCanceled ?
						DiagnosticsResultBuilder.Results.CANCELED :
						DiagnosticsResultBuilder.Results.ABORTED)
				.reason(m_cancelMsg));

		cleanup();

		// When the permission check failed nothing was saved, so no brightness write is attempted.
		if (isBrightnessSaved)
			DimScreen(currentBrightnessPercentage, currentBrightnessValue);
		
		m_bIsOnPauseCalledAfterTestDone = true;
		finish();
	}
	
	/**
	 * shutdownNow also interrupts a task in progress, such as the dimming loop asleep inside
	 * DimScreen; the interrupt is caught and logged there.
	 */
	private void cleanup () {
		if (dimmingTimer != null){
			dimmingTimer.shutdownNow();
		}
		
		if (alertTimer != null){
			alertTimer.shutdownNow();
		}


		if (timerToDimm != null){
			timerToDimm.shutdownNow();
		}

		// Restores automatic mode only when this test switched it off. The brightness level itself
		// is restored in internalTestDone and internalOnTestCancel.
		if (isBrightnessModeChanged) {
			try {
				Settings.System.putInt(
						ctx.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			} catch (Exception ex) {
				Logger.log("[DimmingTestActivity] (cleanup) Exception: " + ex);
			}
		}


	}
	
	/**
	 * Even step counts write the bright values and odd counts the dim values, so 20 steps go
	 * bright, dim, bright and end on a dim step; the loop also stops as soon as m_testDone is set.
	 */
	public final Thread dimmingThread = new Thread (new MCERunnable(mThrowableHandler)  {

	@Override
	public void mce_run() {

		while ((m_dimScreenTimes < m_dimMaxTimes) && (!m_testDone)){
			DimScreen( ((m_dimScreenTimes % 2) == 0) ? 1000 : (float) 0.1,
					((m_dimScreenTimes % 2) == 0) ? 1000 : 1);


			m_dimScreenTimes ++;
		}

		m_dimScreenTimes = 0;
		// Only a loop that reached its step count, not one cut short by the test ending, goes on
		// to the pass/fail question.
		if (!m_testDone)
			DisplayTestMessage(true);
		}
	});

	@Override
	public void internalTestDone(boolean fSuccess, boolean fTimedOut) {
		m_bIsOnPauseCalledAfterTestDone = true;
		
		// Timers are stopped before the result is reported, so a pending timeout cannot report a
		// second result from here.
		cleanup();
		
		if (fSuccess) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.PASS)
					.reason("Test Success"));
		} else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.FAIL)
					.reason(fTimedOut ? "Timeout" : "Test Failed"));
		}
		
		// Setting this ends the dimming loop at its next check before the saved brightness is
		// written back.
		m_testDone = true;

		((DimmingTestActivity)ctx).DimScreen(currentBrightnessPercentage, currentBrightnessValue);

		finish();
	}
	
	/**
	 * Posted to the main thread: restores full brightness, asks the user with pass as id 1 and
	 * fail as id 2, then replaces the overall timeout with the alert timeout.
	 */
	private void DisplayTestMessage (final boolean fBRes) {
		
		new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler)  {
	        @Override
	        public void mce_run() {
   
	    		try {
	    			if (fBRes) {
	    				JSONArray options = new JSONArray("[{\"caption\" : "+JSONObject.quote(m_jsonTestParams.getString("passKey"))+", \"id\" : \"1\"},{\"caption\" :"+JSONObject.quote(m_jsonTestParams.getString("failKey"))+", \"id\" : \"2\"}]");
	    				ResponseCallback respCb = new ResponseCallback() {
	    		    		public void onResponse(JSONObject response) {
	    		    			boolean fSuccess = false;
	    		    			int id = 0;
	    		    			try {
	    		    				id = Integer.parseInt(response.getString("id"));
	    		    			} catch (Exception ex1) {}

	    		    			// Any answer other than id 1, including one whose id cannot be
	    		    			// parsed and stays 0, counts as a failure.
	    		    			fSuccess = (id == 1);
	    		    			TestDone(fSuccess, false);
	    		    		}
		        		};
		        		
                        DimScreen(1000, 1000);

						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", options, respCb, ctx);

                        int alertTimeout = m_jsonTestParams.getInt("alertTimeout");
                        // Cancels the pending overall timeout, so while the question is open only
                        // alertTimeout seconds on alertTimer can end the test as timed out.
                        dimmingTimer.shutdownNow();
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testTimerRunnable, alertTimeout, TimeUnit.SECONDS);
	    			}
				} catch (Exception ex) {
	    			Logger.log("[DimmingTestActivity] (DisplayTestMessage) Exception "+ex);
	    		}
	        }
		});
	}
	
	@Override
	public void internalOnTestStart(final JSONObject jsonTestParams) {

        // Without write-settings access the test ends at once as CANCELED, before any brightness
        // is saved or changed.
        if(!hasWriteSettingsPermission()){
            m_cancelMsg = "Missing Permission";
            DimmingTestActivity.this.isTestCanceled = true;
            internalOnTestCancel();
            return;
        }
        //Set defaults
		InitTestDefaultParams();
		// Override defaults
		OverrideTestDefaultParams(jsonTestParams);
		// Override texts
		OverrideTexts();
		
		m_dimScreenTimes = 0;

		//save current brightness parameters before dimming
		initCurrBrightness();
		// Set even when initCurrBrightness fell back to its default values.
		isBrightnessSaved = true;

        // Keeps the screen at full brightness for the three seconds before dimming starts.
        DimScreen(1000,1000);


		m_bIsOnPauseCalledAfterTestDone=false;
		m_testDone = false;

		alertTimer = null;
		// Fresh executors are created for each run; the static fields point at the current ones so
		// cleanup can stop them.
		dimmingTimer = Executors.newSingleThreadScheduledExecutor();
		timerToDimm = Executors.newSingleThreadScheduledExecutor();

		try {
			dimmingTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
			m_dimMaxTimes = (2 * m_jsonTestParams.getInt("testParam01")); //*2 for dimming from normal to dimmed

		} catch(Exception ex) {

			// Reached when either key is missing or not an integer: 20 steps are used and a 60 s
			// timeout is scheduled, in addition to any timeout already scheduled above.
			dimmingTimer.schedule(testTimerRunnable, 60, TimeUnit.SECONDS);
			m_dimMaxTimes = 20;
        }
		timerToDimm.schedule(testTimer,m_timeToStartDimming, TimeUnit.SECONDS);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);

		header = ((TextView) findViewById(R.id.generic_text_header));

		Typeface font = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(font);

		mTextStatus = ( (TextView) findViewById(R.id.generic_text_instructions));

		try {
			ImageView icon = (ImageView) findViewById(R.id.generic_icon);
			Drawable svgImage = m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg").toDrawable();
			icon.setImageDrawable(svgImage);
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		} catch (Exception ex) {
		
		}

		// Set before ready() is reported; the test methods read settings and show prompts through
		// it.
		ctx = this;
		
		mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	
	@Override
	public void onBackPressed() {
	    // isTestCanceled is left as it is, so this normally ends as ABORTED with this message.
	    m_cancelMsg = "Back key pressed";
	    internalOnTestCancel();
	}
}
