/*
 * Runs a display diagnostic that fills the screen with a repeating cycle of solid colors so a
 * person can spot dead pixels, then asks them whether the screen passed. internalOnTestStart reads
 * the parameters, schedules the overall timeout on timer, and starts a CountDownTimer whose ticks
 * step through panelColors. When the countdown finishes, DisplayMessage shuts timer and asks the
 * user through mDiagnosticsProxy, and alertTimer then bounds the wait for an answer. The answer,
 * either timeout, or the back key ends the test through internalTestDone or internalOnTestCancel,
 * which report the result and finish. Most timing and color fields are static and shared across
 * instances.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeadPixelTestActivity extends TestLibraryActivity implements DiagnosticsInterface {

	public RelativeLayout Relative_layout, Relative_layout1;
	public TextView header, instructions;
	/**
	 * Starts at -1 so the first tick increments it to 0 and shows the first color.
	 */
	public int counter = -1;
	public CountDownTimer countDown;
	public static int[] panelColors;
	public int length;
    public static int scenario;
	/**
	 * Milliseconds between color changes, taken from testParam04.
	 */
	public static long m_cycleTime;
	/**
	 * Number of passes through the full color list, taken from testParam02.
	 */
	public static int m_cycleNumber;
	public long calculatedTime;
	public static boolean testStarted;
	public static ScheduledExecutorService timer,alertTimer,pixelTimer;
    public static Context ctx;
    public long m_testParam4;
	public static View background;
	
	/* Callback */
	public Runnable testTimer = new MCERunnable(mThrowableHandler)
	{
		public void mce_run()
		{                
			internalTestDone(false,true);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		testStarted = false;
		setContentView(R.layout.dead_pixel);
        scenario = 0;
       	Relative_layout = (RelativeLayout) findViewById(R.id.dead_pixel_screen);
        header = (TextView) findViewById(R.id.DeadPixelHeader);
        instructions = (TextView) findViewById(R.id.dead_pixelInstructions);
        ctx = this;
       	mDiagnosticsProxy.ready();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

	@Override
	public void onBackPressed() {
		// The back key ends the test as ABORTED with this reason.
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	/**
	 * Applies one palette entry to the screen. White backgrounds get the text color from
	 * testParam03 (default "#000000") so the text stays readable; any other color gets white text.
	 */
	private void changeBackGroundColor(int count)
	{
		if(panelColors[count] == Color.WHITE)
		{
			// Change Font color when the background is white
			header.setTextColor(Color.parseColor(m_testParam3.toString()));
			instructions.setTextColor(Color.parseColor(m_testParam3.toString()));
		}
		else
		{
			header.setTextColor(Color.parseColor("#FFFFFF"));
			instructions.setTextColor(Color.parseColor("#FFFFFF"));
		}

		count = count % length;
		Relative_layout.setBackgroundColor(panelColors[count]);
		// Change the view background, to cover the activity and system bar
		try {
			// The decor view is colored as well, so the color covers the area behind the system
			// bars. A failure here is only logged.
			getWindow().getDecorView().setBackgroundColor(panelColors[count]);
		}
		catch (Exception e){
			Logger.error("[DeadPixelTestActivity] (changeBackGroundColor) failed to set background color to root view exception: " + e);
		}
	}
	
	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();

		m_testTitleStr 			= "";
		m_testInsturcionsStr 	= "";
		// Default palette as colon-separated ARGB hex values, the same format that testParam01 is
		// parsed from.
		m_testParam1			= "#FFFF0000:#FF00FF00:#FF0000FF:#FF000000:#FFFFFFFF";
		m_testParam2			= 1;
		m_testAskTitle = getString(R.string.dead_test_AskHeader);
		m_testPassKeyStr = "Yes";
		m_testFailKeyStr = "No";
		m_testDescriptionStr = getString(R.string.dead_pixel_conclustion_msg);

		m_testTimeout			= 20;
		m_alertTimeout			= 10;

	}

	

	/**
	 * Looks the views up again by id. A missing key is only logged, because internalOnTestStart
	 * later sets both texts from m_testTitleStr and m_testInsturcionsStr.
	 */
	public void OverrideTexts()
	{
		try {
			TextView header = (TextView)findViewById(R.id.DeadPixelHeader);
			TextView txtStatus = (TextView)findViewById(R.id.dead_pixelInstructions);
			header.setText(m_jsonTestParams.getString("testTitle"));
			txtStatus.setText(m_jsonTestParams.getString("testInstructions"));
		}
		catch(Exception e)
		{
			Logger.error("[DeadPixelTestActivity] (OverrideTexts) exception: " + e);
		}			
	}

	public void internalOnTestCancel()
	{
		// Cancelling the countdown first stops further ticks and keeps onFinish from opening the
		// question.
		if(countDown != null)
		countDown.cancel();
		if (timer != null) timer.shutdownNow();
		if (alertTimer != null) alertTimer.shutdownNow();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		testStarted = false;
		finish();
	}

	@Override
	public void internalOnTestStart(JSONObject param) {

		InitTestDefaultParams();
			
		OverrideTestDefaultParams(param);
		
		OverrideTexts();
        
		m_bIsOnPauseCalledAfterTestDone = false;
		alertTimer = null;
		timer = Executors.newSingleThreadScheduledExecutor();

        try {
            // Defaults to 2 cycles when testParam02 is absent or not an int.
            m_cycleNumber = param.getInt("testParam02");
        }
        catch(Exception e) {
            m_cycleNumber = 2;
        }

		try {
			m_testParam3 = param.getString("testParam03");
		}
		catch(JSONException e) {
			m_testParam3 = "#000000";
		}

        try {
            m_testParam4 = param.getLong("testParam04");
        }
        catch(Exception e) {
            m_testParam4 = 1000;
        }
        m_cycleTime = m_testParam4;
		
		try {
			m_testTitleStr = param.getString("testTitle");
		}
		catch(Exception e)
		{
            m_testTitleStr = "Dead Pixels";
		}
		try {
			m_testInsturcionsStr = m_jsonTestParams.getString("testInstructions");
		}
		catch(Exception e)
		{
			m_testInsturcionsStr 	= "Inspect the device screen to identify missing / dead pixels.";
		}
		try
		{
			// Example: "#FFFF0000:#FF000000" gives two colors. If any entry fails to parse, the
			// whole list falls back to the five defaults.
			String[] colors = param.getString("testParam01").split(":");
			int[] panColors = new int[colors.length];

			for (int i = 0; i < colors.length; i++)
			{
				panColors[i] = Color.parseColor(colors[i]);
			}

			panelColors = panColors;
		}
		catch (Exception e) {
			panelColors = new int[]{Color.parseColor("#FFFF0000"), Color.parseColor("#FF00FF00"), Color.parseColor("#FF0000FF"),
					Color.parseColor("#FF000000"), Color.parseColor("#FFFFFFFF")};
			Logger.error("[DeadPixelTestActivity] (internalOnTestStart) panelColors Exception: " + e);
		}

		length = panelColors.length;

		try {
			// Timeout in seconds from "timeout", or 300 seconds if it cannot be read.
			timer.schedule(testTimer, param.getInt("timeout") , TimeUnit.SECONDS);
		}
		catch (Exception e) {
			timer.schedule(testTimer, 300, TimeUnit.SECONDS);
			Logger.error("[DeadPixelTestActivity] (internalOnTestStart) failed to get timeout Exception: " + e);
		}

		header.setText(m_testTitleStr);
		instructions.setText(m_testInsturcionsStr);
		header.setTextColor(Color.parseColor("#FFFFFF"));
		instructions.setTextColor(Color.parseColor("#FFFFFF"));

		// Example with defaults: 2 cycles × 1000 ms × 5 colors + 200 = 10,200 ms total, ticking
		// every 1000 ms.
		calculatedTime = (m_cycleNumber * m_cycleTime)* length+200;

		countDown = new CountDownTimer(calculatedTime, m_cycleTime) {
            public void onTick(long millisUntilFinished) {
                counter++;
                // The modulo wraps the index: with 5 colors, counter 5 shows index 0 again.
                changeBackGroundColor(counter%length);
            }

            public void onFinish() {
				DisplayMessage(true);
            }
        }.start();



	}

	/**
	 * Reports the result before stopping the executors, then finishes the activity.
	 */
	public void internalTestDone(boolean passed, boolean timeout) {
		m_bIsOnPauseCalledAfterTestDone = true;
		if(passed) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
		}else{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? "Timeout" : "Test Failed"));
		}
		timer.shutdownNow();
		if(alertTimer != null) alertTimer.shutdownNow();
		testStarted = false;
		finish();
	}

	public void DisplayMessage(boolean enablePassFail) {

		if(enablePassFail)
		{
            try {
				// JSONObject.quote escapes the pass and fail captions, so quotes inside them
				// cannot break the array. The button ids are "1" and "2".
				JSONArray json = new JSONArray(
						"[{\"caption\" : "+ JSONObject.quote(m_jsonTestParams.getString("passKey")) +", \"id\" : \"1\"}," +
								"{\"caption\" :"+ JSONObject.quote(m_jsonTestParams.getString("failKey")) +", \"id\" : \"2\"}]");

                ResponseCallback cb = new ResponseCallback() {
                    @Override
					public void onResponse(JSONObject obj) {
						int pressed = 0;
						try {
							// An unreadable id leaves pressed at 0, which counts as a fail.
							pressed = Integer.parseInt(obj.getString("id"));
						} catch (Exception e) {
							Logger.error("[DeadPixelTestActivity] (DisplayMessage) exception: " + e);
						}

						boolean passed = false;

						if (pressed == 1) {
							passed = true;
						} else if (pressed == 2) {
							passed = false;
						}

						internalTestDone(passed, false);
                    }

                };
				mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", json, cb, ctx);
				// Once the question is shown, the overall timeout is stopped and only alertTimer
				// can time out, after "alertTimeout" seconds or 10 by default.
				timer.shutdownNow();
				alertTimer = Executors.newSingleThreadScheduledExecutor();
				try {
					alertTimer.schedule(testTimer, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
				}
				catch (Exception e)
				{
					alertTimer.schedule(testTimer, 10, TimeUnit.SECONDS);
                    Logger.error("[DeadPixelTestActivity] (DisplayMessage) failed to schedule alert timer exception: " + e);
				}

			} catch (Exception e) {
				// If anything before the timer shutdown throws, for example a missing passKey, the
				// overall timer keeps running and still ends the test.
				Logger.error("[DeadPixelTestActivity] (DisplayMessage) failed display message exception: " + e);
			}
		}
	}


}
