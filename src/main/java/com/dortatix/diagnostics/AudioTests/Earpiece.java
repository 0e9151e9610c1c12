/*
 * Runs an earpiece playback test as an activity. onCreate prepares the views and audio manager and
 * signals ready; internalOnTestStart then checks for a built-in earpiece, saves the audio mode and
 * speakerphone state, switches to communication mode with the speakerphone off, sets the music
 * volume and plays a sound file. Scheduled executors drive the flow: one starts the sound at once,
 * one stops it after the configured play time and asks the user whether they heard it, one fails
 * the test on the overall timeout, and a fourth bounds the wait for the user's answer. Both
 * internalTestDone and internalOnTestCancel stop playback, restore the saved audio state and
 * volume, report a result and finish the activity.
 */
package com.dortatix.diagnostics.AudioTests;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

public class Earpiece extends TestLibraryActivity implements DiagnosticsInterface{

  /**
   * Static so the runnables and executor threads can reach the activity; it is set at the end of
   * onCreate.
   */
  public static Context ctx;
  public MediaPlayer m_player;
  public int m_maxNumOfSpeakerTimes;
  public TextView header;
  public TextView mTextStatus;
  public boolean bIsTestCanceled = false;
  /**
   * Play duration in milliseconds, read from "testParam02" with an 8000 fallback; it is converted
   * to whole seconds when scheduled.
   */
  public int m_timeToPlaySound;
  /**
   * Music stream volume captured at test start and written back by both the done and the cancel
   * paths.
   */
  public final int m_timeToSpeakerTesting = 0;
  public static ScheduledExecutorService stopSoundAndDisplayMsg;
  public static ScheduledExecutorService timer;
  public static ScheduledExecutorService startsound;
  public AudioManager m_AudioManager;
  public boolean m_bSettingsChanged = false;
  public int m_nStartMode = AudioManager.MODE_NORMAL;
  public  int originalVolume;
  public boolean m_bSpeakerOn = false;
  public  int volumeLevel;
  public  boolean volumeIncrease;
  public  int maxLevel;
  public double originalPercent;
  public int timeout;
  public int testparam01;
  public static ScheduledExecutorService alertTimer;
  /*Timer for cancel test because of time out */
  public Runnable testCancel = new MCERunnable(mThrowableHandler) {
          @Override
          public void mce_run() {
              TestDone(false,true);
          }
  };

  public Runnable startSoundRunnable = new MCERunnable(mThrowableHandler) {
    @Override
    public void mce_run() {
      // Starts playback, then schedules the stop-and-ask step; the integer division truncates, so
      // 8000 ms gives 8 s but 1500 ms gives 1 s.
      EarpieceTest(ctx, true);
      stopSoundAndDisplayMsg.schedule(displayMsgRunnable, m_timeToPlaySound / 1000, TimeUnit.SECONDS);
    }
  };

  public Runnable displayMsgRunnable = new MCERunnable(mThrowableHandler) {
    @Override
    public void mce_run() {
      // Stops and releases the player and restores mode and speakerphone before the user is asked.
      EarpieceTest(ctx, false);
      // Cancels the overall timeout, since from here the answer timer set in DisplayTestMessage
      // bounds the wait.
      timer.shutdownNow();
      DisplayTestMessage(true);
    }
  };


  /**
   * Posts to the main looper because it runs on an executor thread and the question UI is shown
   * from there; nothing happens when fBRes is false.
   */
  private void DisplayTestMessage(boolean fBRes) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new MCERunnable(mThrowableHandler) {
      @Override
      public void mce_run() {
        if (fBRes) {
          try {
            // JSONObject.quote escapes the pass and fail captions, so quotes in the parameters
            // cannot break the array; the button ids are "1" for pass and "2" for fail.
            JSONArray jsonObj = new JSONArray("[{\"caption\" : " + JSONObject.quote(m_jsonTestParams.getString("passKey")) + ", " +
                    "\"id\" : \"1\"}," +
                    "{\"caption\" :" + JSONObject.quote(m_jsonTestParams.getString("failKey")) + ", " +
                    "\"id\" : \"2\"}]");
            ResponseCallback callback = new ResponseCallback() {
              @Override
              public void onResponse(JSONObject response) {
                int intResponse = 0;
                try{
                  // A missing or non-numeric id leaves intResponse at 0, which counts as a
                  // failure.
                  intResponse = Integer.parseInt(response.getString("id"));
                }
                catch (Exception e){

                }
                boolean testResult = (intResponse == 1);
                TestDone(testResult, false);
              }
            };
            // A fresh executor for each question; the timer is shut down by both the done and the
            // cancel paths.
            alertTimer = Executors.newSingleThreadScheduledExecutor();
            alertTimer.schedule(testCancel, m_jsonTestParams.getInt("alertTimeout"),
                TimeUnit.SECONDS);
            // The description is a format string filled with m_maxNumOfSpeakerTimes, which is 1
            // here.
            mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
                    String.format(m_jsonTestParams.getString("askDescription"),
                        m_maxNumOfSpeakerTimes),
                    "normal", jsonObj, callback, ctx);
          } catch (Exception e) {
            // Any missing parameter such as passKey or alertTimeout lands here and fails the test
            // without a timeout flag.
            Logger.error("[Earpiece-DisplayTestMessage] Exeption: " + e);
            TestDone(false, false);
          }
        }
      }
    });
  }

  @Override
  public void InitTestDefaultParams() {
    super.InitTestDefaultParams();
    m_testTitleStr = getString(R.string.earpiece_test_header);
    m_testInsturcionsStr = getString(R.string.earpiece_test_instructions);
    m_testAskTitle = getString(R.string.earpiece_test_ask_title);
    m_testDescriptionStr = getString(R.string.earpiece_test_ask_instruction);
    m_testTimeout = 20;
    m_alertTimeout = 10;
    m_testParam2 = 15000;
    m_volumeLevel = 100;
    m_volumeIncrease = true;
  }

  /* This method replaces the default labels with the ones from the test parameters, if given. */
  public void OverrideTexts(){
    try{
      // If testTitle loads but testInstructions is missing, the header keeps the new title and
      // only an empty status text falls back to the default.
      header.setText(m_jsonTestParams.getString("testTitle"));
      mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
    }
    catch (Exception e){
      /* If the labels weren't loaded correctly, restore the default ones*/
      if (header.getText().equals("")) {
        header.setText(m_testTitleStr);
      }
      if (mTextStatus.getText().equals("")){
        mTextStatus.setText(m_testInsturcionsStr);
      }
    }
  }

  /*
  * Checks if the device has an earpiece.
  * @return true if an earpiece was found, false otherwise
   */
  public boolean hasEarpiece() {
    // Below API 23 the device list query is unavailable, so the earpiece is assumed present.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean hasEarpiece = false;
      AudioManager audioService = (AudioManager) this.getSystemService(AUDIO_SERVICE);

      AudioDeviceInfo[] audioDevices = audioService.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

      if (audioDevices != null) {
        for (AudioDeviceInfo device : audioDevices) {
          if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            hasEarpiece = true;
            break;
          }
        }
      }
      return hasEarpiece;
    }
    else
      return true; //For old version that doesn't support the query above.
  }


  @Override
  public void internalOnTestStart(JSONObject jsonTestParams) {
    /*Check if the device has an earpiece. If not - don't play the test.*/
    if(!hasEarpiece()) {
      m_cancelMsg = "hardware Isn't Available";
      bIsTestCanceled = true;
      // Keep the current volume so the cancel path restores it unchanged
      originalVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      // No player exists yet and m_bSettingsChanged is still false, so the cleanup in EarpieceTest
      // leaves mode and speakerphone untouched.
      internalOnTestCancel();
      return;
    }

    // Defaults must come before the override so that values given in jsonTestParams take
    // precedence.
    InitTestDefaultParams();
    OverrideTestDefaultParams(jsonTestParams);
    OverrideTexts();
    m_cancelMsg = "";
    stopSoundAndDisplayMsg = Executors.newSingleThreadScheduledExecutor();
    timer = Executors.newSingleThreadScheduledExecutor();
    startsound = Executors.newSingleThreadScheduledExecutor();
    m_bIsOnPauseCalledAfterTestDone = false;

    if (istablet() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
    }

    // Only used to fill the ask description.
    m_maxNumOfSpeakerTimes = 1;

    m_player = m_ResourceLoader.GetExternalFileMediaPlayer("audiotest_chaser.mp3",
            Earpiece.class.getSimpleName(),
            false);
    /*
     * Setting the media player stream type - only on APIs below 26
     */
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      try {
        m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      } catch (Exception e) {
        Logger.error("[Earpiece-internalOnTestStart] Exeption: " + e);
      }
    }

    /*
    * Saving the start audio mode and speaker value for returning to the same state at the end of the test
    */
    m_nStartMode = m_AudioManager.getMode();
    m_bSpeakerOn = m_AudioManager.isSpeakerphoneOn();
    // Lets EarpieceTest restore mode and speakerphone only after they were actually saved here.
    m_bSettingsChanged = true;

    /* Set communication mode to be able to hear through the earpiece */
    m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    m_AudioManager.setSpeakerphoneOn(false);

    try{
      m_timeToPlaySound = m_jsonTestParams.getInt("testParam02");
    }
    catch (Exception e){
      m_timeToPlaySound = 8000;
    }

    try{
      volumeLevel=m_jsonTestParams.getInt("volumeLevel");
    }
    catch(JSONException e){
      volumeLevel = 100;
    }

    try{
      volumeIncrease=m_jsonTestParams.getBoolean("volumeIncrease");
    }
    catch(JSONException e){
      volumeIncrease = true;
    }

    try {
      // If reading "timeout" throws, nothing is scheduled in this block, so the catch schedules
      // both tasks without duplicates.
      timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
      timeout = m_jsonTestParams.getInt("timeout");
      // If "timeout" is missing or not an int, the fallback below arms the 20 s cancel and
      // starts playback.
      startsound.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
    } catch (Exception e) {
      timer.schedule(testCancel, 20, TimeUnit.SECONDS);
      timeout = 20;
      startsound.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
    }
    /*
    * Check if the volume need to be changed according to the default parameters
     */
    originalVolume=m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    maxLevel = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    if(volumeIncrease) {
      // Integer division happens before the result is stored as a double. For example, a volume of
      // 7 with a maximum of 15 gives 700 / 15 = 46, which differs from 100, so the volume is set
      // to 15 * 100 / 100 = 15.
      originalPercent = (100 * originalVolume) / maxLevel;
      if (originalPercent != volumeLevel) {
        // For example, a volumeLevel of 50 with a maximum of 15 gives 750 / 100 = 7 steps.
        int tempVolumeLevel = (maxLevel * volumeLevel) / 100;
        m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempVolumeLevel, 0);
      }
    }
  }

  @Override
  public void internalOnTestCancel() {
    // Marked before cleanup, as in internalTestDone, so the base class can tell that the test has
    // already ended.
    m_bIsOnPauseCalledAfterTestDone = true;
    if (null != timer) {
      timer.shutdownNow();
    }

    if (null != alertTimer) {
      alertTimer.shutdownNow();
    }

    if (null != stopSoundAndDisplayMsg) {
      stopSoundAndDisplayMsg.shutdownNow();
    }

    // Stop playback and restore the audio settings
    EarpieceTest(ctx, false);
    m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume,0);
    // CANCELED when the hardware was missing, otherwise ABORTED.
    mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
            .result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED :
            DiagnosticsResultBuilder.Results.ABORTED)
            .reason(m_cancelMsg));
    finish();
  }

  @Override
  public void internalTestDone(boolean passed, boolean isTimeout) {
    m_bIsOnPauseCalledAfterTestDone = true;
    if (passed) {
      mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason
              ("Test Success"));
    } else {
      // The timeout reason comes from testCancel; user answers and errors report "Test Failed".
      mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(
              isTimeout ? "Timeout" : "Test Failed"));
    }

    if (null != timer) {
      timer.shutdownNow();
    }

    if (null != alertTimer) {
      alertTimer.shutdownNow();
    }

    if (null != stopSoundAndDisplayMsg) {
      stopSoundAndDisplayMsg.shutdownNow();
    }
    // Stop playback and restore the audio settings
    EarpieceTest(ctx, false);
    m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume,0);
    finish();
  }

  /**
   * When fIsStart is true it only starts the player. Otherwise it stops and releases the player,
   * deletes the sound file and restores speakerphone and mode. A later stop on an already released
   * player throws, and the catch logs it, which skips the remaining steps of that call.
   */
  private void EarpieceTest(Context context, boolean fIsStart) {
      try {
        if (fIsStart){
          m_player.start();
        }
        else {
          if (m_player != null) {
            m_player.stop();
            m_player.release();
          }
          m_ResourceLoader.DeleteSoundFile();
          if (m_bSettingsChanged && m_AudioManager != null) {
            m_AudioManager.setSpeakerphoneOn(m_bSpeakerOn);
            m_AudioManager.setMode(m_nStartMode);
          }
        }
      } catch (Exception e) {
        Logger.error("[Earpiece-EarpieceTest] Exeption: " + e);
      }
    }

  public boolean istablet() {
      // The masked size values 3 and 4 are SCREENLAYOUT_SIZE_LARGE and SCREENLAYOUT_SIZE_XLARGE.
      return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3;
    }

  @Override
  public void onBackPressed() {
      // bIsTestCanceled is left unchanged here, so the reported reason is the back key rather than
      // missing hardware.
      m_cancelMsg = "Back key pressed";
      onTestCancel();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_diagnostics_generic);

    header = (TextView) findViewById(R.id.generic_text_header);
    Typeface font = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
    header.setTypeface(font);
    mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
    // Must be set before internalOnTestStart, which reads the mode, speakerphone state and volume
    // from it.
    m_AudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

    //Set icon
    try {
      ImageView icon = (ImageView) findViewById(R.id.generic_icon);
      ImageView img = (ImageView) findViewById(R.id.generic_image_full);
      SvgDrawable iconDrawable = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
      SvgDrawable imageDrawable = m_ResourceLoader.GetSVGResourceFromDevice(
          "audiospeaker.svg");

      icon.setImageDrawable(iconDrawable.getDrawable());
      img.setImageDrawable(imageDrawable.getDrawable());

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
        // Software layers are set on both images to display the SVG drawables.
        icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
    } catch (Exception e) {
      Logger.error("[Earpiece-onCreate] Exeption: " + e);
    }

    ctx = this;
    // Signalled last, after ctx and the audio manager are ready for the test start.
    mDiagnosticsProxy.ready();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // No items are added, so the menu stays empty.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every selection is consumed and nothing is done with it.
    return true;
  }
}
