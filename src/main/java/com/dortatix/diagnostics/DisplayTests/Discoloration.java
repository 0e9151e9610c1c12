/*
 * Runs a full-screen background colour check. The container is filled with the colour from
 * testParam02 (white by default) and a long toast shows the instruction text. Two timers start
 * together. After testParam03 milliseconds, DSP_MSG cancels the overall timeout, starts the alert
 * timeout and asks the user to pass or fail the screen; if that question is never reached, the
 * overall timeout fails the test. Any answer, timeout, cancel or pause runs cleanup, which cancels
 * the toast and shuts down and clears the three static executors.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import org.json.JSONObject;

public class Discoloration extends TestLibraryActivity implements
		DiagnosticsInterface {

	/**
	 * Fires DSP_MSG once the testParam03 delay has elapsed.
	 */
	public static ScheduledExecutorService Msg_timer = null;
	/**
	 * Overall test timeout; DSP_MSG shuts it down when the question is shown.
	 */
	public static ScheduledExecutorService timer = null;
	/**
	 * Timeout for answering the question, created in DSP_MSG.
	 */
	public static ScheduledExecutorService alert_timer = null;
	public static Context ctx = null;
	public Toast toast;
	public RelativeLayout container;

	/**
	 * Clearing the references as well lets a later cleanup or pause find nothing left to stop.
	 */
	private void cleanup() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
		
		if (alert_timer != null) {
			alert_timer.shutdownNow();
			alert_timer = null;
		}
		
		if (Msg_timer!=null) {
			Msg_timer.shutdownNow();
			Msg_timer = null;
		}
			
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();

		m_testAskTitle = getString(R.string.discoloration_test_askHeader);
		m_testDescriptionStr = getString(R.string.discoloration_test_description);
		m_testTimeout = 15;
		m_alertTimeout = 10;
		m_testParam1 = getString(R.string.discoloration_test_toast);
		m_testParam2 = "#FFFFFF";
		// Delay before the question in milliseconds; 10000 becomes 10 s after the conversion in
		// internalOnTestStart.
		m_testParam3 = 10000;
	}
	
	@Override
	public void OverrideTestDefaultParams(JSONObject jsonTestParams) {
		super.OverrideTestDefaultParams(jsonTestParams);
		// Extends the base override with the testParam03 key through initTestKey.
		initTestKey("testParam03",jsonTestParams);
	}

	@Override
	public void internalOnTestCancel() {
		cleanup();
		m_bIsOnPauseCalledAfterTestDone = true;

		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED)
				.reason(m_cancelMsg));

		finish();
	}
	
	@Override
	public void internalOnPause() {
		// Pausing stops the timers and the toast without reporting a result.
		cleanup();
	}
	
	public final Runnable timeout = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

	public final Runnable DSP_MSG = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {

			// Checked for null because cleanup may have cleared it; shutting it down leaves
			// alert_timer as the only timeout.
			if (timer != null){
				timer.shutdownNow();
			}
			
			alert_timer = Executors.newSingleThreadScheduledExecutor();
			
			try {
				alert_timer.schedule(timeout, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
			} catch(Exception ex) {
				// Falls back to 10 s when alertTimeout is missing or not an integer.
				alert_timer.schedule(timeout, 10, TimeUnit.SECONDS);
			}
			
			DisplayTestMessage(true);
		}
	};
	
	@Override
	public void internalOnTestStart(final JSONObject jsonTestParams) {
		// Set defaults
		InitTestDefaultParams();
		// Override defaults
		OverrideTestDefaultParams(jsonTestParams);
		
		m_bIsOnPauseCalledAfterTestDone=false;
		
		Msg_timer = Executors.newSingleThreadScheduledExecutor();
		timer = Executors.newSingleThreadScheduledExecutor();
		toast = null;
		
		try {
			// Integer division turns milliseconds into whole seconds: 10000 gives 10, 2500 gives
			// 2, and anything under 1000 gives 0, which runs DSP_MSG at once.
			Msg_timer.schedule(DSP_MSG, (m_jsonTestParams.getInt("testParam03")/1000), TimeUnit.SECONDS);
		} catch(Exception ex) {
			Msg_timer.schedule(DSP_MSG, 10, TimeUnit.SECONDS);
		}
		
		try {
			timer.schedule(timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		} catch(Exception ex) {
			// Used when timeout is missing or not an integer, matching the 15 s default.
			timer.schedule(timeout, 15, TimeUnit.SECONDS);
		}
		
		String message = null;
		
		try {
			message = m_jsonTestParams.getString("testParam01");
		} catch (Exception ex) {
			message = getString(R.string.discoloration_test_toast);
		}
		
		String strColor = "#FFFFFF";
		try {
			strColor = m_jsonTestParams.getString("testParam02");
		} catch(Exception ex) {}

		try {
			if (container == null) {
				container = (RelativeLayout) findViewById(R.id.container);
			}
			// parseColor throws on a string it cannot read; the error is logged and the background
			// stays as it was.
			int color = Color.parseColor(strColor);
			container.setBackgroundColor(color);

		} catch (Exception ex) {
			Logger.log("[Discoloration] (internalOnTestStart) Exception:"+ex);
		}
		
		// Kept in the toast field so cleanup can cancel it if the test ends while it is showing.
		toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);	
		toast.show();
	}
	
	@Override
	public void internalTestDone(boolean fSuccess, boolean fTimedOut) {
		
		m_bIsOnPauseCalledAfterTestDone = true;
		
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
		
		finish();
	}
	
	private void DisplayTestMessage (final boolean fBRes) {
		
		new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
	        @Override
	        public void mce_run() {
	    		try {
	    			if (fBRes) {
	    				JSONArray options = new JSONArray("[{\"caption\" : "+JSONObject.quote(m_jsonTestParams.getString("passKey"))+", \"id\" : \"1\"},{\"caption\" :"+JSONObject.quote(m_jsonTestParams.getString("failKey"))+", \"id\" : \"2\"}]");
                        ResponseCallback respCb = new ResponseCallback()  {

                            public void onResponse(JSONObject response) {

								boolean fSuccess = false;
                                int id = 0;
                                try {
                                    id = Integer.parseInt(response.getString("id"));
                                } catch (Exception ex1) {
                                    Logger.log("[Discoloration] (DisplayTestMessage) failed to parse id:" + ex1);
                                }

                                // Only id 1 passes; a missing or unparseable id stays 0 and fails.
                                fSuccess = (id == 1);
                                internalTestDone(fSuccess, false);

                            }
                        };

						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", options, respCb, ctx);
	    			}
	    			
				} catch (Exception ex) {
	    			Logger.log("[Discoloration] (DisplayTestMessage) Exception:"+ex);
	    		}
	        }
		});
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discoloration);

		
		// The static ctx is used for the toast and the askUser prompt.
		ctx = this;
		mDiagnosticsProxy.ready();

		// Looked up here and again in internalOnTestStart if still null.
		container = (RelativeLayout) findViewById(R.id.container);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
}
