/*
 * Runs a pressure-sensor diagnostic as an activity and reports one result to mDiagnosticsProxy.
 * onCreate builds the UI, reads min/max extras and signals ready. internalOnTestStart applies
 * defaults and overrides, registers the sensor listener, starts a 5-second timer and loads the
 * pass range. Each sensor reading is compared with the range. The first comparison ends the test
 * as pass or fail, and the timer fails it if no non-zero reading arrives. Back, skip and cancel
 * paths clean up the timer and listener, report, and finish. The two flags
 * avoidMultipleTestDoneCalls and m_finishedTest keep the result from being reported twice.
 */
package com.dortatix.diagnostics.Sensors;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class PressureSensorTest extends SensorLibraryActivity implements DiagnosticsInterface
{
    public TextView header;
    public TextView mTextStatus;
    public ProgressBar spinner;
    public float m_Result;
    public boolean isSensorWorks = false;
    /**
     * Once set, startSensorCheck never calls internalTestDone again. Nothing shown resets it.
     */
    public boolean avoidMultipleTestDoneCalls = false;
    public int m_min;
    public int m_max;
    public SensorEvent eventCheck;
    private CountDownTimer timer;

    /**
     * Static, so its value carries across instances. internalOnTestStart clears it before each
     * run.
     */
    public static boolean m_finishedTest = false;

    public void TestCancelled()
    {
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();

        // Return the result to the DiagnosticsProxy (Cancelled):
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
        finish();
    }

    @Override
    public void InitTestDefaultParams ()
    {
    	super.InitTestDefaultParams();
    	// At this point m_min/m_max still hold the onCreate extras or a previous run's values,
    	// because internalOnTestStart loads the new bounds only later. Both bounds must be
    	// positive for the first title to be chosen.
    	m_testTitleStr = (m_min > 0 && m_max > 0)?getString(R.string.pressure_sensor_header):getString(R.string.pressure_sensor_sensor_header);
    	m_testInsturcionsStr = getString(R.string.pressure_sensor_instructions);
    	m_testTimeout = 20;
    	
    	// param1 and 2 are used by two methods within the same activity, see internalOnTestStart()
		m_testParam2 = new JSONObject();
		try
		{
			// Set Default min-max values  
			TestLibraryActivity.m_jsonTestParams.put("Max", 1042);
			TestLibraryActivity.m_jsonTestParams.put("Min", 900);
		}
		catch(JSONException ex)
		{
            e.j.k.a.c("[PressureSensorTest] (InitTestDefaultParams) Exception " + ex);
		}
		// m_testParam2 refers to the same shared JSON object that was just filled, so later edits
		// to either one are visible through both.
		m_testParam2 = TestLibraryActivity.m_jsonTestParams; 
		m_testParam1 = -1;
    }    
    public void OverrideTexts ()
    {
    	try
    	{
    		header.setText(TestLibraryActivity.m_jsonTestParams.getString("TestTitle"));
    		mTextStatus.setText(TestLibraryActivity.m_jsonTestParams.getString("TestInstructions"));
    	}
    	catch(Exception e)
    	{
    		// Reached when either key is missing. A title already set from "TestTitle" is kept,
    		// because only empty fields are filled.
    		if( header.getText().equals(""))
    		{
    			header.setText(m_testTitleStr);
    		}
    		if( mTextStatus.getText().equals(""))
    		{
				mTextStatus.setText(m_testInsturcionsStr);
    		}
    	}
    }

    @Override
    public void internalOnTestStart(JSONObject jsonData)
    {
        // Defaults must come first so that OverrideTestDefaultParams can replace them with values
        // from jsonData before the texts are shown.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonData);
        OverrideTexts();
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;
        load(spinner);

        try
        {
            m_finishedTest = false;

            int sNum = super.getSensorNum("PRESSURE");
            if (sNum > -1)
            {
                mSensor = mSensorManager.getDefaultSensor(sNum);
                // A valid type with no sensor on the device reports CANCELED.
                if(mSensor == null)
                    TestCancelled();
                else
                {
                    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    // Runs for 5000 ms with ticks ignored. Only onFinish matters, and it fails the
                    // test only if no non-zero reading arrived.
                    timer = new CountDownTimer(5000, 1000)
                    {
                        public void onTick(long millisUntilFinished) {}

                        public void onFinish()
                        {
                                if (!isSensorWorks)
                                {
                                    // Stored so that internalTestDone uses it as the failure
                                    // reason.
                                    TestLibraryActivity.m_cancelMsg = "defectiveSensor";
                                    internalTestDone(false, false);
                                }
                        }
                    }.start();

                }

            }
            else
            {
                // Return the result to the DiagnosticsProxy (Aborted):
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("Wrong parameters"));
                finish();
            }

        }
        catch (Exception ex)
        {
            e.j.k.a.c("[PressureSensorTest] (internalOnTestStart) Exception: " + ex);
            internalTestDone(false, false);
        }

        JSONObject p2;
		try
		{
			p2 = new JSONObject();
			p2  = jsonData.getJSONObject("testParam02");
			// Reads Min and Max from jsonData's "testParam02" object. A missing object or key
			// falls back to 900 and 1042, matching the defaults written above.
			m_min = p2.getInt("Min");
			m_max = p2.getInt("Max");
		}
		catch (Exception e1)
		{
			m_min = 900;
			m_max = 1042;
		}
    }

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);
			
		header = (TextView) findViewById(R.id.generic_text_header_sec);
		Typeface tf = TestLibraryActivity.m_ResourceLoader.LoadFont("SEGOEUI.TTF");			
		header.setTypeface(tf);
		    
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
			
		try
		{			
			ImageView iv = (ImageView) findViewById(R.id.generic_icon_sec);	
			Drawable drawable = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").a();
			iv.setImageDrawable(drawable);	
			iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch(Exception ex)
		{
			e.j.k.a.c("[PressureSeonsorTest] (onCreate) failed to set SVGs exception " + ex);
		}
		
		spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
	    spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode.MULTIPLY);
	    spinner.setVisibility(View.GONE);
	    
		try
		{
			// With no extras, getExtras() is null and the call throws. Both bounds then become 0,
			// which selects the second title string.
			m_min = this.getIntent().getExtras().getInt("min");
			m_max = this.getIntent().getExtras().getInt("max");
		}
		catch (Exception e)
		{
			m_min = 0;
			m_max = 0;
		}
		
        // Signals readiness to the proxy; the test itself begins only when internalOnTestStart is
        // called.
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

	@Override
	public void onBackPressed()
	{
		TestLibraryActivity.m_cancelMsg = "Back key pressed";
		// Reported as ABORTED with this message as the reason.
		internalOnTestCancel();
	}

	/**
	 * Called on every exit path so that no timer or sensor callback can trigger another report
	 * after the activity is done.
	 */
	private void cleanup()
	{
        if (timer != null)
        {
            timer.cancel();
        }
        if (mSensorManager != null) 
        {
			mSensorManager.unregisterListener(this);			
		}	
	}

	@Override
	public void internalOnTestCancel()
	{
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		
		// Return the result to the DiagnosticsProxy (internalOnTestCancel == test was aborted):
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(TestLibraryActivity.m_cancelMsg));
		finish();
	}
	
	@Override
	public void internalOnTestSkip()
	{
		cleanup();
			
		// Return the result to the DiagnosticsProxy (internalOnTestSkip == test was skipped):
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();	
	}

	@Override
	public void internalTestDone(boolean bPassed, boolean bIsTimeout) 
	{
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		
		// Return the result to the DiagnosticsProxy:
		if (!m_finishedTest)
		{
			m_finishedTest = true; 
			// A null or empty message becomes TEST_FAILED_REASON. For example, the timer path sets
			// "defectiveSensor", which is reported as a FAIL with that reason. PressureValue stays
			// 0 if no reading came.
			TestLibraryActivity.m_cancelMsg = (null==TestLibraryActivity.m_cancelMsg||TestLibraryActivity.m_cancelMsg.length()<=0)?DiagnosticsResultBuilder.TEST_FAILED_REASON:TestLibraryActivity.m_cancelMsg;
			// The timeout flag overrides the reason. m_Result, the last reading seen, is attached
			// as PressureValue.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(bPassed?DiagnosticsResultBuilder.Results.PASS:DiagnosticsResultBuilder.Results.FAIL).reason(bIsTimeout?DiagnosticsResultBuilder.TEST_TIMEOUT_REASON:TestLibraryActivity.m_cancelMsg).safePut("PressureValue", m_Result));
			finish();
		}
	}
	
	public void load(View v) 
	{
		spinner.setVisibility(View.VISIBLE);
	}
	
	public void onSensorChanged(SensorEvent event)
	{
		super.onSensorChanged(event);
		// A non-zero reading means the sensor delivers data
		if (event.values[0] != 0.0)
		    isSensorWorks = true;
		eventCheck = event;

        // Every reading is checked. The avoidMultipleTestDoneCalls guard lets only the first check
        // produce a result.
        startSensorCheck();
	}
    
    @Override
	public void onAccuracyChanged(Sensor sensor,int accuracy)
    {
        super.onAccuracyChanged(sensor, accuracy);  
    }

    public void startSensorCheck()
    {
        try
        {
            int max = m_max;
            int min = m_min;
            float currValue = eventCheck.values[0];
            m_Result = currValue;

            // Bounds that are non-positive or reversed always fail. With the bounds 900 and 1042,
            // a reading of 1013.25 passes and a reading of 850 fails.
            if (min <= 0 || max <= 0 || min > max)
            {
                if( !avoidMultipleTestDoneCalls)
                {
                    avoidMultipleTestDoneCalls = true;
                    internalTestDone(false, false);
                }
            }
            else if (currValue <= max && currValue >= min) {
                if (!avoidMultipleTestDoneCalls)
                {
                    avoidMultipleTestDoneCalls = true;
                    internalTestDone(true, false);
                }
            } else {
                if (!avoidMultipleTestDoneCalls)
                {
                    avoidMultipleTestDoneCalls = true;
                    internalTestDone(false, false);
                }
            }
        }
        catch(Exception ex)
        {
            e.j.k.a.c("[PressureSensorTest] (startSensorCheck) Exception: " + ex);
        }
    }

}
