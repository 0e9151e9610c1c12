/*
 * Checks how long the device has been up since boot and fails when the whole hours reach a limit
 * from the test parameters, or 600 when that value can't be read. Starting the test resets the
 * per-run note and hour count, shows the spinner and schedules uptimestartcheck three seconds
 * later on a static single-thread executor. That task calls getuptime, compares the result and
 * reports through TestDone. internalTestDone sends the result with the note under the key Extra
 * and finishes the activity. A back-key cancel stops the executor and reports an aborted result.
 */
package com.dortatix.diagnostics.General;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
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

public class UpTimeQualification extends TestLibraryActivity implements DiagnosticsInterface 
{

	public TextView header;
	public TextView mTextStatus;
	public ProgressBar spinner; // spinner to reflect testing is still in progress
	public int m_timeToStartTesting = 3;
	
	/**
	 * Static, and null until the first test start, which is why cancellation checks it.
	 */
	public static ScheduledExecutorService startSignalCheck;
	/**
	 * Note sent with every result; it is empty unless the uptime limit is reached.
	 */
	public String resultExtra;
	/**
	 * Whole hours since boot, written by getuptime before each comparison.
	 */
	public int inthours;

/// ***** Start delay call at the test startup Start ***** ///
	public Runnable uptimestartcheck = new MCERunnable(mThrowableHandler )
	{
		@Override
		public void mce_run()
		{
			getuptime();
			
			int maxHours = 600;
			try
			{
				maxHours = m_jsonTestParams.getInt("testParam01");
			}
			catch (Exception ex)
			{
				//stays default
			}
			
			// Reaching the limit fails. Example: 601 hours of uptime against the default 600
			// fails, while 599 passes.
			if (inthours >= maxHours)
			{
				resultExtra = "Uptime too long.";
				TestDone(false,false);
			}
			else
			{
				TestDone(true, false);
			}
			
		}
	};
	
	//Get uptime of machine
	public void getuptime()
	{
		// elapsedRealtime counts milliseconds since boot, including time spent in deep sleep.
		long lupTime = SystemClock.elapsedRealtime();

		// %02d only pads to two digits, so 2,163,600,000 ms becomes "601" and parses back to 601
		// hours.
		String uptime=(String.format("%02d", TimeUnit.MILLISECONDS.toHours(lupTime)));

		String uptimemin=(String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(lupTime) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(lupTime))));
		
		inthours=Integer.parseInt(uptime);
		Integer.parseInt(uptimemin);

		if((inthours/24 )>1)
		{
		String.valueOf(inthours/24);

		String.valueOf(inthours%24);
		}

	}
	/// ***** Start delay call at the test startup End ***** ///
	
	
	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr 			= getString(R.string.up_time_header);
		m_testInsturcionsStr 	= getString(R.string.up_time_instructions);
		m_testParam1 			= 600;  // hours
		m_testTimeout			= 40;
	}
	
	/**
	 * Override the default texts with the text received from the service 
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
			if(header.getText().equals(""))  
				header.setText(m_testTitleStr);
			if(mTextStatus.getText().equals(""))  
				mTextStatus.setText(m_testInsturcionsStr);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}
	
	@Override
	public void onTestCancelBackKey()
	{
		m_cancelMsg = "Back key pressed";
		onTestCancel();		
	}

	@Override
	public void internalOnTestCancel() 
	{
		if (startSignalCheck != null) startSignalCheck.shutdownNow();
		m_bIsOnPauseCalledAfterTestDone = true;
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
		// Cleared after the abort is sent, as onCreate and internalOnTestStart also clear it.
		m_cancelMsg = "";
		finish();		
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_cancelMsg = "";
		
		setContentView(R.layout.activity_diagnostics_generic_sec);
		
		header = ((TextView) findViewById(R.id.generic_text_header_sec));
		Typeface typeFace = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(typeFace);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
		
		spinner=(ProgressBar)findViewById(R.id.generic_progressBar_sec);
		spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b,android.graphics.PorterDuff.Mode.MULTIPLY);
		spinner.setVisibility(View.GONE); // make it invisible when not loading
		// The image needs to be loaded.
		try
		{	
			ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);

			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("ondevicegeneral.svg").getDrawable());

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		catch (Exception ex)
		{
			Logger.log("[UpTimeQualification] (onCreate) failed to load resources exception " + ex);
		}
		
		
		mDiagnosticsProxy.ready();
	}	
	
	@Override
	public void internalOnTestStart(JSONObject jsonTestParameters)
	{
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParameters);
		OverrideTexts();
		
		m_cancelMsg = "";

		startSignalCheck = Executors.newSingleThreadScheduledExecutor();
		// Reset on each start so that a pass after an earlier failure doesn't carry the old note.
		resultExtra = "";
		inthours = 0;		
		load(spinner);
		
		// No timeout task is scheduled in this class.
		startSignalCheck.schedule(uptimestartcheck, m_timeToStartTesting, TimeUnit.SECONDS);
	}
	
	public void load(View v) 
	{ 
		spinner.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void internalTestDone(boolean isPass, boolean isTimedOut)
	{
		if (isPass)
		{
			// Extra is attached to both outcomes; on a pass it is the empty string set at test
			// start.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success").safePut("Extra", resultExtra));
		}
		else
		{
			String sFailMsg = "Test Failed";
			
			if (isTimedOut)
			{
				sFailMsg = "Timeout";
			}
			
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.FAIL).reason(sFailMsg).safePut("Extra", resultExtra));
		}

		finish();		
	}
	//End of test
	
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

}
