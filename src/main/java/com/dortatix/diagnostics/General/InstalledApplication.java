/*
 * Counts the user-installed apps on the device and passes when that count is at or below a limit
 * from the test parameters. Starting the test sets the texts, shows the spinner and schedules
 * GetInstalledApp on a static single-thread executor three seconds later. That method reports
 * through TestDone, and internalTestDone sends the result and finishes the activity. A back-key
 * cancel stops the executor and reports an aborted result. No timeout task is scheduled in this
 * class.
 */
package com.dortatix.diagnostics.General;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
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

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class InstalledApplication extends TestLibraryActivity implements DiagnosticsInterface
{
	public TextView header;
	public TextView mTextStatus;
	/**
	 * Static, so every instance shares it; it is null until the first test start.
	 */
	public static ScheduledExecutorService start_GetInstalledApp;
	public static Context ctx;
	public int m_timeToStartTesting = 3;
	public ProgressBar spinner;
	/**
	 * Example: 12 counted apps against a limit of 100 pass, and so does a count equal to the
	 * limit. If testParam01 is absent, optInt gives 0, so any counted app makes the test fail.
	 */
	public void GetInstalledApp()
	{
		 int actualnumberofinstalledapps=0;
		 List<ApplicationInfo> listofinstalledapps= null;		
		 PackageManager packageManager = getPackageManager();
		 listofinstalledapps = packageManager.getInstalledApplications( 512 );
		 int installedAppSizes  = listofinstalledapps.size();
		 // Count apps that are neither system apps nor updated system apps, excluding the agent itself
		 for(int i=0;i < installedAppSizes; i++)
		 {
			if(((listofinstalledapps.get(i).flags & (1 << 0)) == 0) && ((listofinstalledapps.get(i).flags & (1 << 7)) == 0)&& !"com.dortatix.mceiotraceagent".equals(listofinstalledapps.get(i).packageName))
			{
				actualnumberofinstalledapps++;
			}
		 }
		int maxNumberOfInstalledApps = m_jsonTestParams.optInt("testParam01",0);
		if (actualnumberofinstalledapps <= maxNumberOfInstalledApps)
		{
			TestDone(true, false);
		}
		else
		{
			TestDone(false, false);
		}
	}
	
	public Runnable getinstalledapp = new MCERunnable(mThrowableHandler )
    {
      @Override
      public void mce_run()
      {
    	  GetInstalledApp();
      }
    };

	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr 			= getString(R.string.user_installed_apps_header);
		m_testInsturcionsStr 	= getString(R.string.user_installed_apps_instructions);
		m_testParam1 			= 100; 
	}

	/**
	 * Override the default texts with the text received from the service 
	 */
	public void OverrideTexts()
	{
		try 
		{
			header.setText(m_jsonTestParams.getString("testTitle"));
			((TextView) findViewById(R.id.generic_text_instructions_sec)).setText(m_jsonTestParams.getString("testInstructions"));
			// Here mTextStatus is the maximum-count view, so it shows the limit itself; the
			// instructions go to the generic instructions view instead.
			mTextStatus.setText(m_jsonTestParams.getString("testParam01"));
		} 
		catch (Exception e)
		{
			// When a key is missing, the remaining sets are skipped. The fallback then puts the
			// built-in instructions into the maximum-count view if that view is empty.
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
		// The scheduled check is stopped, so it can't call TestDone after the cancellation.
		if (start_GetInstalledApp != null) start_GetInstalledApp.shutdownNow();
		m_bIsOnPauseCalledAfterTestDone = true;		
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
		finish();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic_sec);
		ctx = this;
		header = ((TextView) findViewById(R.id.generic_text_header_sec));
		Typeface typeFace = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(typeFace);

		// This view is made visible here, and OverrideTexts writes the limit into it.
		mTextStatus = ((TextView)findViewById(R.id.max_num_of_installed_apps));
		mTextStatus.setVisibility(View.VISIBLE);
		spinner=(ProgressBar)findViewById(R.id.generic_progressBar_sec);
		spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, android.graphics.PorterDuff.Mode.MULTIPLY);
		
		try
		{
			ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("ondevicegeneral.svg").getDrawable());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception ex) {}
		
		mDiagnosticsProxy.ready();
	}



	@Override
	public void internalOnTestStart(JSONObject jsonTestParameters)
	{
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParameters);
		OverrideTexts();

		start_GetInstalledApp = Executors.newSingleThreadScheduledExecutor();
		// The check runs m_timeToStartTesting seconds, three by default, after the test starts.
		start_GetInstalledApp.schedule(getinstalledapp, m_timeToStartTesting, TimeUnit.SECONDS);
		try
		{
			load(spinner);
		}
		catch
		(Exception ex)
		{
			Logger.log("Exception in spinner loading");
		}
		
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
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success"));
		}
		else
		{
			String sFailMsg = "Test Failed";

			if (isTimedOut)
			{
				sFailMsg = "Timeout";
			}

			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.FAIL).reason(sFailMsg));
		}

		finish();
	}
	//End of test

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Both menu callbacks return true without adding or handling any item.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

}
