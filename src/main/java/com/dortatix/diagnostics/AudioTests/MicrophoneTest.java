/*
 * Runs a microphone check: on start it applies default and supplied parameters, checks the record
 * permission, optionally sets the music stream volume, then starts an AudioRecorder on a
 * background executor while a second thread counts the recording seconds down on screen. The
 * recorder is given testTimer, which posts to the main thread to ask the user pass or fail and
 * starts an alert timeout. The overall timeout and the alert timeout both end the test as a
 * "Timeout" failure through testRunnable. Every ending method calls cleanUp first, which stops the
 * executors, restores the volume, unregisters the cancel receiver and closes the recorder, before
 * reporting to mDiagnosticsProxy and finishing the activity.
 */
package com.dortatix.diagnostics.AudioTests;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.AudioTests.AudioUtils.AudioRecorder;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Microphone test activity implementing the DiagnosticsInterface.
 */
public class MicrophoneTest extends TestLibraryActivity implements DiagnosticsInterface {

	/**
	 * a reference to the activity instance
	 */
	public Activity ctx;
	/**
	 * Obtained in onCreate; internalOnTestStart reads the STREAM_MUSIC level from it and cleanUp
	 * restores that level.
	 */
	public AudioManager audioManager;
	/**
	 * Read from "showBottomToolbar" (default false) and passed straight to the AudioRecorder.
	 */
	public boolean m_bShowBottomToolbar;
	public TextView mTextStatus;
	/**
	 * Set from the "secondMic" intent extra in onCreate; it picks the header strings, and its
	 * negation is passed to the AudioRecorder.
	 */
	public boolean m_bSecondMic;
	/**
	 * Runs startSoundRunnable once with zero delay, so recording starts off the UI thread.
	 */
	public ScheduledExecutorService startRecording;
	/**
	 * Recording length in milliseconds, testParam01 seconds times 1000, for example 10 gives
	 * 10000; it drives the on-screen countdown.
	 */
	public long m_timeToRecord;
	/**
	 * Overall test timeout; it is shut down as soon as the pass/fail question is shown.
	 */
	public ScheduledExecutorService timer;
	/**
	 * Created only when the question is shown, so it stays null until then; internalOnTestStart
	 * nulls it again.
	 */
	public ScheduledExecutorService alertTimer;
	public TextView header;
	public int screenWidth;
	public LocalBroadcastManager localBroadcastManager;
	public AudioRecorder m_audioRecorder = null;
	/**
	 * Restored in cleanUp only when isVolumeChanged is true.
	 */
	public int originalVolume;
	/**
	 * Runs the countdown loop; cleanUp's shutdownNow interrupts it and nulls the field.
	 */
	public ScheduledExecutorService timerUiThread = null;
	/**
	 * Static so every instance shares it; reset to false at test start, and when true cleanUp also
	 * closes Mic2.
	 */
	public static boolean bIsSecondActivityOpened;
	/**
	 * Static; reset to null at test start and passed to askUser so the question appears over the
	 * second activity.
	 */
	public static Context secondCtx;
	public boolean isVolumeChanged = false;

	/**
	 * Passed to the recorder's onFinish; it may run off the main thread, so it posts to the main
	 * looper before touching Mic2 state and the UI.
	 */
	public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {

			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new MCERunnable(MicrophoneTest.this.mThrowableHandler) {
				@Override
				public void mce_run() {
					Mic2.bHomeButtonPressed = false;
					MicrophoneTest.this.DisplayTestMessage(true);
				}
			});
		}
	};

	/**
	 * Scheduled on both timer and alertTimer; bAlert true makes the reported reason "Timeout".
	 */
	public final Runnable testRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

	/**
	 * Registered for the "cancelSecondPage" action; it cancels with the current m_cancelMsg, which
	 * test start sets to an empty string.
	 */
	public final BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MicrophoneTest.this.internalOnTestCancel();
		}
	};

	public final Runnable startSoundRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			try {
				// If a key is missing or the recorder throws, the error is only logged and nothing
				// is recorded, so the overall timer later fails the test.
				m_audioRecorder = new AudioRecorder((m_jsonTestParams.getInt("testParam01")) * 1000, (m_bSecondMic ? false: true),
						ctx, Mic2.class, m_jsonTestParams.getString("testTitle"),
						m_jsonTestParams.getString("testInstructions02"),  MicrophoneTest.this.mThrowableHandler, m_bShowBottomToolbar);
				m_audioRecorder.record();
				// testTimer is what leads to the pass/fail question, so without this registration
				// only the timeout can end the test.
				m_audioRecorder.onFinish(testTimer);
			} catch (Exception e) {
				Logger.error("[MicrophoneTest] (startSoundRunnable) Exception: " + e);
			}
		}
	};

	@Override
	public void InitTestDefaultParams() {
		// Defaults are in seconds: record 10, timeout 40, alert 10, with the volume raised to 100
		// percent.
		super.InitTestDefaultParams();
		m_testTitleStr = getString(m_bSecondMic ? R.string.microphone_test_header2 : R.string.microphone_test_header);
		m_testInsturcionsStr = getString(R.string.microphone_test_instructions);
		m_testAskTitle = getString(m_bSecondMic ? R.string.microphone2_test_askHeader : R.string.microphone_test_askHeader);
		m_testDescriptionStr = getString(R.string.microphone_test_description);
		m_testParam1 = 10;
		m_testParam2 = true;
		m_testTimeout = 40;
		m_alertTimeout = 10;
		m_volumeLevel = 100;
		m_volumeIncrease = true;
	}

	@Override
	public void OverrideTestDefaultParams(JSONObject jsonTestParams) {

		super.OverrideTestDefaultParams(jsonTestParams);
		try {
			if (jsonTestParams.has("testInstructions01")) {
				String newStr = jsonTestParams.getString("testInstructions01");
				// Converts "<br/>" markers to newlines so the TextView shows real line breaks.
				newStr = newStr.replaceAll("<br/>", "\n");
				m_jsonTestParams.put("testInstructions01", newStr);
			} else {
				m_jsonTestParams.put("testInstructions01", m_testInsturcionsStr);
			}
			if (jsonTestParams.has("testInstructions02")) {
				String newStr = jsonTestParams.getString("testInstructions02");
				newStr = newStr.replaceAll("<br/>", "\n");
				m_jsonTestParams.put("testInstructions02", newStr);
			} else {
				m_jsonTestParams.put("testInstructions02", "Playing the recorded sound.\nPlease listen to the device earpiece / loudspeaker.\nNote: Increase volume if needed.");
			}
			m_bShowBottomToolbar = jsonTestParams.optBoolean("showBottomToolbar", false);

		} catch (Exception e) {
			Logger.error("[MicrophoneTest] (OverrideTestDefaultParams) Exception: " + e);
		}
	}

	/**
	 * On any JSON failure it falls back to the built-in strings, but only for views that are still
	 * empty.
	 */
	public void OverrideTexts() {
		try {
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions01"));
		} catch(Exception e ) {
			if (header.getText().equals("")) header.setText(m_testTitleStr);
			if (mTextStatus.getText().equals("")) mTextStatus.setText(m_testInsturcionsStr);
		}
	}

	/**
	 * Reports ABORTED with "Back key pressed"; cleanUp(false) closes the recorder as not canceled.
	 */
	public void TestDoneFromSecondActivity() {
		cleanUp(false);
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED).reason("Back key pressed"));
		Mic2.CloseMic2();
		ctx.finish();
		return;
	}

	private void cleanUp(boolean testCanceled) {
		try {
			// An IllegalArgumentException here is logged and cleanup continues.
			localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
		} catch (IllegalArgumentException e) {
			Logger.error("[MicrophoneTest] (cleanUp) failed to close audioRecorder: " + e);
		}
		if (audioManager != null && isVolumeChanged) {
			// Flag 0 restores the level without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		}
		if (timer != null) {
			timer.shutdownNow();
			// Only timer is set to null here; alertTimer is set to null again at the next test
			// start.
			timer = null;
		}
		if (alertTimer != null) {
			alertTimer.shutdownNow();
		}
		if (bIsSecondActivityOpened) {
			Mic2.CloseMic2();
		}
		if (startRecording != null) {
			startRecording.shutdownNow();
		}
		if (m_audioRecorder != null) {
			m_audioRecorder.stop();
			try {
				m_audioRecorder.close(testCanceled);
			} catch (Exception e) {
				Logger.error("[MicrophoneTest] (cleanUp) failed to close audioRecorder: " + e);
			}
		}

		if(timerUiThread != null) {
			timerUiThread.shutdownNow();
			timerUiThread = null;
		}

		// Clears the recorder reference so a later cleanUp skips stop and close.
		m_bIsOnPauseCalledAfterTestDone = true;
		m_audioRecorder = null;
	}

	private void DisplayTestMessage(final boolean status) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new MCERunnable(mThrowableHandler) {
			public void mce_run() {
				if (status) {
					try {
						// JSONObject.quote escapes each caption so the array stays valid JSON; id
						// "1" is pass and id "2" is fail.
						JSONArray keysArray = new JSONArray("[{\"caption\" : " + JSONObject.quote(m_jsonTestParams.getString("passKey")) +
								", \"id\" : \"1\"},{\"caption\" :" + JSONObject.quote(m_jsonTestParams.getString("failKey")) + ", \"id\" : \"2\"}]");

						ResponseCallback responseCallback = new ResponseCallback() {
							public void onResponse(JSONObject jsonResponse) {
								int buttonClicked = 0;
								try {
									buttonClicked = Integer.parseInt(jsonResponse.getString("id"));
								} catch (Exception e) {
									Logger.error("[MicrophoneTest] (DisplayTestMessage) failed to parse user result: " + e);
								}
								// Any id other than 1 counts as a fail, including a parse failure,
								// which leaves buttonClicked at 0.
								boolean testResult = ((buttonClicked == 1) ? true : false);
								internalTestDone(testResult, false);
							}
						};
						// The question is shown on top of the second activity
						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),m_jsonTestParams.getString("askDescription"),"normal",keysArray,responseCallback, secondCtx);

						int alertTimeout = m_jsonTestParams.getInt("alertTimeout");
						// Stops the overall timeout so only the alert timeout applies now; with
						// alertTimeout 10, an unanswered question fails as "Timeout" after 10
						// seconds.
						timer.shutdownNow();
						alertTimer = Executors.newSingleThreadScheduledExecutor();
						alertTimer.schedule(testRunnable, alertTimeout, TimeUnit.SECONDS);
					} catch (Exception e) {
						Logger.error("[MicrophoneTest] (DisplayTestMessage) Exception: " + e);
					}
				}
			}
		});
	}

	@Override
	/**
	 * Starts the test: applies the parameters, checks the microphone permission,
	 * adjusts the volume, starts recording and the timeout and countdown timers.
	 * @param jsonTestParams the test parameters
	 */
	public void internalOnTestStart(JSONObject jsonTestParams) {

		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParams);
		OverrideTexts();

		// Without RECORD_AUDIO the test is aborted as "Missing Permission" before any volume
		// change or timer starts.
		if (! hasMicrophonePermission()) {
			m_cancelMsg = "Missing Permission";
			internalOnTestCancel();
			return;
		}

		int appropriateVolumeLevel = 100;
		boolean isVolumeIncreased = true;

		// A missing or non-integer key keeps the local default of 100.
		try {
			appropriateVolumeLevel = m_jsonTestParams.getInt("volumeLevel");
		} catch (JSONException ignored) {
		}

		try {
			isVolumeIncreased = m_jsonTestParams.getBoolean("volumeIncrease");
		} catch (JSONException ignored) {
		}


		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The division is on ints before widening, so original 7 of max 15 gives 700/15 = 46, then
		// 46.0.
		double curVolume = (originalVolume * 100) / maxVolume;
		// Only a level different from the requested one is changed; with max 15 and 100 requested,
		// the new level is 100*15/100 = 15.
		if (isVolumeIncreased == true && curVolume != (double) appropriateVolumeLevel) {
			double newVolume = (appropriateVolumeLevel * maxVolume) / 100;

			isVolumeChanged = true;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, 0);
		}
		// Clears the shared recorded buffer so no earlier recording is reused.
		AudioRecorder.m_vecRecorded = null;
		m_cancelMsg = "";
		m_bIsOnPauseCalledAfterTestDone = false;
		alertTimer = null;
		secondCtx = null;
		bIsSecondActivityOpened = false;
		// Registered before the recorder starts so a cancel from the second page is caught at any
		// point.
		localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster,
				new IntentFilter("cancelSecondPage"));
		timer = Executors.newSingleThreadScheduledExecutor();
		startRecording = Executors.newSingleThreadScheduledExecutor();
		try {
			m_timeToRecord = (m_jsonTestParams.getInt("testParam01")) * 1000;
			// The timeout is in seconds; the same call order applies in the fallback below.
			timer.schedule(testRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
			startRecording.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
		} catch (Exception e) {
			// Fallback for missing parameters uses the same values as the defaults: 10 seconds of
			// recording and a 40 second timeout.
			m_timeToRecord = 10000;
			startRecording.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
			timer.schedule(testRunnable, 40, TimeUnit.SECONDS);
		}

		final TextView recordingTimerText = (TextView) findViewById(R.id.generic_recording_timer);
		recordingTimerText.setTextColor(Color.BLACK);
		recordingTimerText.setText(String.valueOf(m_timeToRecord / 1000));

		// The loop sleeps one second, then shows the whole seconds left, so with 10000 ms it shows
		// 9 after about 1000 ms; it ends once the elapsed time reaches m_timeToRecord or the
		// thread is interrupted.
		final long recordStart = System.currentTimeMillis();
		timerUiThread = Executors.newSingleThreadScheduledExecutor();
		Runnable timerRunnable = new MCERunnable(mThrowableHandler) {
			public void mce_run() {
				while (true) {
					final long signalTimePassed = System.currentTimeMillis() - recordStart;
					if (signalTimePassed >= m_timeToRecord || Thread.currentThread().isInterrupted()) {
						return;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Logger.error("[MicrophoneTest] (internalOnTestStart) failed to sleep current thread: " + e);
						// Restores the interrupt flag that the exception cleared.
						Thread.currentThread().interrupt();
						return;
					}

					runOnUiThread(new MCERunnable(MicrophoneTest.this.mThrowableHandler) {
						public void mce_run() {
							recordingTimerText.setText(String.valueOf((m_timeToRecord - signalTimePassed) / 1000));
						}
					});
				}
			}
		};
		timerUiThread.schedule(timerRunnable, 0, TimeUnit.SECONDS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diagnostics_generic);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		header = (TextView) findViewById(R.id.generic_text_header);
		Typeface face = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(face);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		getScreenDimensions();

		// Square image at 60 percent of the screen width, for example 1080 px gives 648 px.
		float imageSize = (float) (screenWidth * 0.6);

		try {
			ImageView iconImageView = (ImageView) findViewById(R.id.generic_icon);
			ImageView fullImageView = (ImageView) findViewById(R.id.generic_image_full);

			ViewGroup.LayoutParams params = fullImageView.getLayoutParams();
			params.height = (int) imageSize;
			params.width = (int) imageSize;
			fullImageView.setLayoutParams(params);

			SvgDrawable iconSvg = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
			SvgDrawable fullSvg = m_ResourceLoader.GetSVGResourceFromDevice("audiorecord.svg");

			iconImageView.setImageDrawable(iconSvg.toDrawable());
			fullImageView.setImageDrawable(fullSvg.toDrawable());

			// Software layers make the SVG drawables render through the software pipeline.
			iconImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			fullImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			Logger.error("[MicrophoneTest] (onCreate) Exception: " + e);
		}
		// getExtras() must be non-null here, so the starting intent needs at least one extra.
		m_bSecondMic = getIntent().getExtras().getBoolean("secondMic", false);
		ctx = this;
		// Signals readiness only after views, services and flags are set up.
		mDiagnosticsProxy.ready();
	}

	private void getScreenDimensions() {
		// Get screen dimensions
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		int screenHeight = size.y;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Consumes every item selection without acting on it.
		return true;
	}

	@Override
	/**
	 * Cancels the test: cleans up and reports the test as aborted with the cancel message.
	 */
	public void internalOnTestCancel() {
		// cleanUp(true) closes the recorder as canceled.
		cleanUp(true);
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		ctx.finish();
		return ;
	}

	@Override
	/**
	 * Finishes the test: cleans up and reports pass, fail or timeout.
	 * @param bResult true if the test passed
	 * @param bAlert true if the test failed because of a timeout
	 */
	public void internalTestDone(boolean bResult, boolean bAlert) {
		cleanUp(false);
		if (bResult) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
		} else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.FAIL).reason(bAlert ? "Timeout" : "Test Failed"));
		}
		// Called on every ending, even if cleanUp already closed Mic2 because
		// bIsSecondActivityOpened was true.
		Mic2.CloseMic2();
		ctx.finish();
		return;
	}

	private boolean hasMicrophonePermission() {
		return PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				== PermissionChecker.PERMISSION_GRANTED;
	}
}
