/*
 * Measures CPU load and passes when the busy share stays at or under a percentage taken from the
 * test parameters. When the host starts the test, internalOnTestStart loads the defaults and the
 * overrides, shows the spinner and schedules two tasks on separate static single-thread executors.
 * One is the load check, which runs at once; the other is a timeout task. The check shuts down the
 * timeout executor before it reports. internalTestDone then shuts down both executors and finishes
 * the activity held in the static ctx. Cancelling with the back key reports an aborted result
 * instead.
 */
package com.dortatix.diagnostics.General;

import android.content.Context;
import android.graphics.Typeface;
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

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CpuTest extends TestLibraryActivity implements DiagnosticsInterface {

	public TextView header;
	public TextView mTextStatus;
	/**
	 * Delay in seconds before the load check; zero makes it run as soon as the test starts.
	 */
	public final int m_timeToCpuTesting = 0;
	
	/**
	 * These are static, so every instance shares them; they are created on each test start and
	 * stay null until the first one.
	 */
	public static ScheduledExecutorService timer, timerstartcpu;
	public static Context ctx;
	public ProgressBar spinner;
	
	/**
	 * If reading the threshold throws, only a log line is written. The timeout task is still
	 * scheduled, so it later ends the test as a timeout failure.
	 */
	private void CheckForCPUConsumption()
	{
		
		try
		{
			// testParam01 is a percentage; readUsage returns a fraction in the range 0..1.
			int cpuTestConsumptionValue = m_jsonTestParams.getInt("testParam01");
			float cpuUsage = readUsage() * 100;
			// Stopped before reporting so that the timeout task cannot report a second result.
			timer.shutdownNow();
			// The boundary passes: with a threshold of 60, a reading of exactly 60.0 is a pass.
			if (cpuUsage <= cpuTestConsumptionValue)
				TestDone(true,false);
			else
				TestDone(false,false);
		} 
		catch (Exception ex)
		{
			Logger.log("[CpuTest] (CheckForCPUConsumption) Exception " + ex);
		}
	}
	
    /**
     * Returns the busy share of CPU time between two reads of the aggregate "cpu" line. It returns
     * NaN on an IOException, which fails the threshold comparison.
     */
    private float readUsage() throws IOException {
        RandomAccessFile reader = null;
        try 
        {
            reader = new RandomAccessFile("/proc/stat", "r");
            
    		String[] toks=null;
        	try {
        		String[] firstToks;
    			// Getting the line; index 5 is the idle time, the other fields are busy time
    			firstToks = reader.readLine().split(" ");
    			// The aggregate line reads "cpu" followed by two spaces, so splitting on one space
    			// leaves index 1 empty. The counters then start at index 2: user, nice, system,
    			// idle, iowait, irq, softirq.
    			long idle1 = Long.parseLong(firstToks[5]);
	            long cpu1 = Long.parseLong(firstToks[2]) + Long.parseLong(firstToks[3]) + Long.parseLong(firstToks[4])
	                      + Long.parseLong(firstToks[6]) + Long.parseLong(firstToks[7]) + Long.parseLong(firstToks[8]);
	            // sleep for 360ms, 
	            try{
	            	// The two samples are about 360 ms apart; if the sleep is interrupted, the
	            	// second read comes sooner and covers a shorter window.
	            	Thread.sleep(360);
	            }
	            catch(Exception e)
	            {
	            	Logger.log("[CpuTest] (readUsage) failed to sleep thread Exception " + e);
	            }
  			
	            // Go back to the beginning, retrive the value 
  				reader.seek(0);
  				// The seek back to the start lets the same open file give the first line again,
  				// with the counters as they are now.
  				toks=reader.readLine().split(" ");
  				
  				long idle2 = Long.parseLong(toks[5]);
  	            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
  	                      + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
  				reader.close();
  				// Both deltas cover the same interval. Example: cpu1 1000, idle1 3000, cpu2 1090,
  				// idle2 3210 gives 90 / (4300 - 4000) = 0.3, which the caller turns into 30
  				// percent.
  				return (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)); 
  				
  			} catch (IOException e) {
  				Logger.log("[CpuTest] (readUsage) Exception " + e);
  			}
            // Reached when the inner catch has logged an IOException from the reads.
            return Float.NaN;
        } 
        catch (IOException ex) 
        {
           Logger.log("[CpuTest] (readUsage) Exception " + ex);
        }
        finally 
        {
            if (reader != null) 
            {
                reader.close();
            }
        }
        return Float.NaN;
    }

    /**
     * Task scheduled on the timerstartcpu executor; it runs the load check.
     */
    public Runnable startcpucheck = new MCERunnable(mThrowableHandler )
    {
      @Override
      public void mce_run()
      {
    	  CheckForCPUConsumption();
      }
    };
    /**
     * Fires after the configured timeout and reports a failure marked as timed out.
     */
    public Runnable testTimer = new MCERunnable(mThrowableHandler)
    {
        @Override
        public void mce_run()
        {
        	TestDone(false, true);
        }
    };
    
	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr 			= getString(R.string.cpu_test_header); 
		m_testInsturcionsStr 	= getString(R.string.cpu_test_instructions);
		// The default threshold is 60 (percent).
		m_testParam1 			= 60; 
		m_testTimeout			= 60;
	}
	
	public void OverrideTexts()
	{
		try 
		{
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));				
		} 
		catch (Exception e)
		{
			// Each view falls back to the built-in text only if it is still empty. A title already
			// set from the parameters is kept when only the instructions key is missing.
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
		// Both executors are static and are created only in internalOnTestStart, so they may be
		// null when cancelling before the test starts.
		if (timer != null)
			timer.shutdownNow();
		if (timerstartcpu != null)
			timerstartcpu.shutdownNow();
		m_bIsOnPauseCalledAfterTestDone = true;
		// The reason is the message set by the back-key handlers just before onTestCancel.
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
		finish();		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic_sec);       
		spinner=(ProgressBar)findViewById(R.id.generic_progressBar_sec);
		spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b,android.graphics.PorterDuff.Mode.SRC_ATOP);
		spinner.setVisibility(View.GONE); 
		try
		{
			ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icongeneral.svg").getDrawable());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		catch (Exception ex)
		{
			Logger.log("[CpuTest] (onCreate) Exception " + ex);
		}
		header = ((TextView) findViewById(R.id.generic_text_header_sec));
		Typeface typeFace = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(typeFace);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
		ctx=this;
		// Ready is signalled last, after the views that OverrideTexts and load use have been
		// looked up.
		mDiagnosticsProxy.ready();
	}	
	
	@Override
	public void internalOnTestStart(JSONObject jsonTestParameters)
	{
		// Defaults come first so that the parameters received from the host can replace them
		// before the texts are set.
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParameters);
		OverrideTexts();
		m_bIsOnPauseCalledAfterTestDone = false;
		
		timerstartcpu = Executors.newSingleThreadScheduledExecutor();
		timer = Executors.newSingleThreadScheduledExecutor();
		load(spinner);
		try
		{
			timerstartcpu.schedule(startcpucheck, m_timeToCpuTesting, TimeUnit.SECONDS);	
			// The timeout is read from the parameters in seconds. If that read throws, it is only
			// logged and no timeout is scheduled, although the load check already is.
			timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		}
		catch (Exception ex)
		{
			Logger.log("[CpuTest] (internalOnTestStart) Exception " + ex);
		}
	}

	public void load(View v) 
	{ 
		spinner.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void internalTestDone(boolean isPass, boolean bIsTimedOut)
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		
		if (isPass)
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success"));
		}
		else
		{
			String failMessage = "Test Failed";
			
			if (bIsTimedOut)
			{
				failMessage = "Timeout";
			}
			
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.FAIL).reason(failMessage));
		}
		
		// Both executors are stopped after the result is sent, so no pending task runs afterwards.
		timerstartcpu.shutdownNow();
		timer.shutdownNow();
		((CpuTest)ctx).finish();
	}
		
	}
