/*
 * Runs a humidity sensor check as a diagnostics screen and reports one result through
 * mDiagnosticsProxy. When the test starts, three single-thread schedulers are created: one begins
 * monitoring after 3 seconds, one ends the test as a timeout, and one fails it if no reading
 * arrives within 3 seconds of registering the listener. Readings reach onSensorChanged, which
 * passes the test either for any reading above -1 or only for a reading inside the min/max range.
 * Each way out reports to the proxy and then finishes the activity.
 */
package com.dortatix.diagnostics.Sensors;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HumiditySensorTest extends SensorLibraryActivity implements DiagnosticsInterface
{
	/**
	 * Static reference to the current activity, set at the end of onCreate; TestCancelled and
	 * internalTestDone finish the activity through it.
	 */
	public static Context ctx;
	
	public static boolean m_finishedTest;
	public ScheduledExecutorService timerfailed;
    public ScheduledExecutorService timer;
    public ScheduledExecutorService humidityTimer;
    
    public TextView header;
	public TextView mTextStatus;
	public ProgressBar spinner;

    /**
     * Last humidity reading. It is reset to -1 at start, so a result sent before any reading
     * carries -1.
     */
    public float m_Result;
	/**
	 * Range bounds from the intent extras "min" and "max", or 0 when the extras are missing; a
	 * range is enforced only when both are positive and min is not above max.
	 */
	public int		m_min;
	public int		m_max;
    
	@Override
    public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();

		// The title depends on whether both bounds are positive; onCreate reads them before the
		// test starts.
		m_testTitleStr = 
				m_min > 0 && m_max > 0 ? 
				getString(R.string.humidity_sensor_test_header) :
				getString(R.string.humidity_sensor_sensor_header);
		m_testInsturcionsStr = getString(R.string.humidity_sensor_instructions);
		m_testTimeout = 20;
		m_testParam1 = m_testParam2 = -1;
	}

	/**
	 * If either JSON key is missing, getString throws, and defaults then fill only the views still
	 * empty, so a title found before the failing key is kept.
	 */
	public void OverrideTexts()
	{
		try
		{
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		}
		catch (Exception e)
		{
			if (header.getText().equals(""))
				header.setText(m_testTitleStr);
			
			if (mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);	
		}
	}

    /**
     * Runs after the "timeout" seconds and reports a failure flagged as a timeout.
     */
    public Runnable testCancel = new MCERunnable(mThrowableHandler){
        public void mce_run() {
        	TestDone(false, true);
        }
	};
	/**
	 * Runs 3 seconds after the listener is registered; the first reading cancels it by shutting
	 * its executor down.
	 */
	public Runnable testfailed = new MCERunnable(mThrowableHandler){
        public void mce_run() {
        	TestDone(false, false);
        }
	};
	public Runnable humidityRunnable = new MCERunnable(mThrowableHandler){
        public void mce_run() {
        	StartHumidityMonitoring();
        }
	};
	
	public void StartHumidityMonitoring()
	{
        try 
        {
			m_finishedTest = false;

            final int HumiditySensor = getSensorNum("HUMIDITY");
            
            // A negative sensor number is treated as wrong parameters and aborts the test instead
            // of cancelling it.
            if (HumiditySensor > -1) //test if no sensor error  
            {
				mSensor = mSensorManager.getDefaultSensor(HumiditySensor);
				// A device without a default humidity sensor reports CANCELED rather than FAIL.
				if (mSensor == null)
					TestCancelled();	//humidity not available
				else
				{
					mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
					// fails the test if no reading arrives within 3 seconds
					timerfailed.schedule(testfailed, 3, TimeUnit.SECONDS);
				}
            } 
            else //no need to continue test
            {

    			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
    					result(Results.ABORTED).
    					reason("Wrong parameters"));
    			finish();
            }
        }
        catch (Exception e) 
		{
			// Exceptions are only logged; the timeout task stays scheduled and still ends the
			// test.
			Logger.log("[HumiditySensorTest] (StartHumidityMonitoring) Exception " + e);
        }
	}

	public void TestCancelled()
	{
		m_finishedTest = true;
		m_bIsOnPauseCalledAfterTestDone = true;
		// Stops the timeout timer so testCancel cannot send a second result.
		timer.shutdownNow();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
				result(Results.CANCELED).
				reason("Hardware isn't available"));
		((HumiditySensorTest)ctx).finish();

	}

	@Override
	public void internalOnTestCancel()
	{
		// Each executor is checked for null because cancel can arrive before internalOnTestStart
		// creates them.
		if (timer!=null) timer.shutdownNow();
		if (timerfailed!=null) timerfailed.shutdownNow();
		if (humidityTimer!=null) humidityTimer.shutdownNow();
		m_bIsOnPauseCalledAfterTestDone = true;
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
				result(Results.ABORTED).
				reason(m_cancelMsg));
		
		finish();	
	}

	@Override
	public void internalOnTestStart(JSONObject params) 
	{
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		OverrideTexts();

		m_Result = -1.0f;
		m_bIsOnPauseCalledAfterTestDone = false;
        
		// Separate executors let the no-reading timer be shut down on the first reading without
		// cancelling the overall timeout.
		timer = Executors.newSingleThreadScheduledExecutor();
		timerfailed = Executors.newSingleThreadScheduledExecutor();
		humidityTimer = Executors.newSingleThreadScheduledExecutor();
		load(spinner);
        try
		{
	        humidityTimer.schedule(humidityRunnable, 3, TimeUnit.SECONDS);
			// If the params lack "timeout", getInt throws after monitoring is already scheduled;
			// the exception is logged and no timeout task is set.
			timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"),TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			Logger.log("[HumiditySensorTest] (internalOnTestStart) Exception " + e);
		}	
	}

	@Override
	public void internalTestDone(boolean result, boolean isTimeout) 
	{
	   	m_finishedTest = true;
	   	m_bIsOnPauseCalledAfterTestDone = true;
      
		DiagnosticsResultBuilder result2Send = 
				result ? 
				new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success") :
				new DiagnosticsResultBuilder().result(Results.FAIL).reason(isTimeout ? "Timeout" : "Test Failed");
				
		// The reading is attached to both pass and fail results.
		result2Send.safePut("HumidityValue", m_Result);

		mDiagnosticsProxy.done(result2Send);

		timer.shutdownNow();
		if (timerfailed!=null) timerfailed.shutdownNow();
		((HumiditySensorTest)ctx).finish();
	}
	
	public void load(View v)
	{
		spinner.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAccuracyChanged(Sensor preSensor, int i)
	{
		super.onAccuracyChanged(preSensor, i);		
	}

	@Override
	public void onBackPressed()
	{
		m_cancelMsg = "Back key pressed";
		onTestCancel();	
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic_sec);
		header = (TextView)findViewById(R.id.generic_text_header_sec);

		mTextStatus = (TextView)findViewById(R.id.generic_text_instructions_sec);
		spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
		// Tints the spinner with a fixed ARGB colour; it stays hidden until load shows it.
		spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, PorterDuff.Mode.MULTIPLY);
		spinner.setVisibility(View.GONE);

		try
		{
			ImageView	img = (ImageView)findViewById(R.id.generic_icon_sec);
			
			img.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").getDrawable());
			img.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
		}
		catch (Exception e)
		{
			Logger.log("[HumiditySensorTest] (onCreate) Exception " + e);
		}

		try
		{
	        // A missing extras bundle throws here and leaves both bounds at 0, which selects the
	        // any-reading mode.
	        m_min = getIntent().getExtras().getInt("min");
	        m_max = getIntent().getExtras().getInt("max");
		}
		catch (Exception e)
		{
	        m_min = 0;
	        m_max = 0;
		}

		ctx = this;
		// Readiness is signalled only after the views and bounds are set, since the test start
		// uses both.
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
		int i = item.getItemId();
		// The settings item is consumed without action; other items go to the superclass.
		return i != R.id.action_settings ? super.onOptionsItemSelected(item) : true;
	}

	@Override
    public void onSensorChanged(SensorEvent event)
    {
    	super.onSensorChanged(event);
    	
		try
		{
			// The first reading of any value cancels the 3-second no-reading failure.
			if(timerfailed!=null) timerfailed.shutdownNow();
			int max = m_max;
			int min = m_min;

			Logger.log("[HumiditySensorTest] (onSensorChanged) min=" + String.valueOf(min) + ", max=" + max);
			
			m_Result = event.values[0];
			
			// Without a usable range, one reading decides the test: with min=0, a reading of 45.0
			// passes because it is above -1.
			if (min <= 0 || max <= 0 || min > max)
			{
				boolean fSuccess = m_Result > -1.0f;
				internalTestDone(fSuccess, false);
			}
			else
			{
				Logger.log("[HumiditySensorTest] " + String.valueOf(event.values[0]));
				
				// with a valid range, only a reading inside it ends the test
				if (max >= m_Result && min <= m_Result)
				{
					internalTestDone(true, false);
					return;
				};
			}
		}
		catch (Exception e)
		{
			Logger.log("[HumiditySensorTest] (onSensorChanged) Exception: " + e);
		}
	}
}
