/*
 * Runs a wired-headset audio check as an Android activity. Once a headset is reported plugged in,
 * it plays a looping sound, then asks the user through the diagnostics proxy whether they heard
 * it, and reports pass, fail, timeout or abort. internalOnTestStart reads the parameters, switches
 * audio to normal mode with the speakerphone off and the music stream at a configured percentage,
 * registers m_headsetDetector and arms an overall timeout. The receiver drives the flow: it starts
 * playback and two scheduled tasks that stop the sound and later raise the question, and an unplug
 * during playback raises the question at once. Both end paths, internalTestDone and
 * internalOnTestCancel, restore the audio settings, unregister the receiver, shut down the
 * executors, report a result and finish; the executors, ctx and startplay are static and so shared
 * by every instance.
 */
package com.dortatix.diagnostics.AudioTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadsetTest extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Single-thread executor for the overall timeout task testCancel; created in
     * internalOnTestStart and shut down when the question is shown or the test ends.
     */
    public static ScheduledExecutorService timer = null;
    /**
     * Executor for the answer deadline, created only when the question is shown; if it fires, the
     * test fails as a timeout.
     */
    public static ScheduledExecutorService alertTimer = null;

    /**
     * Player for the test sound, obtained in internalOnTestStart; several paths stop or release
     * it, so most calls on it sit in try blocks.
     */
    public MediaPlayer m_player;
    /**
     * Set to the activity in onCreate; used to register and unregister the receiver, send
     * broadcasts and ask the user.
     */
    public static Context ctx;

    /**
     * True while mode and speakerphone hold the test values; the end paths restore m_nStartMode
     * and m_bSpeakerOn only when it is set, then clear it so the restore happens once.
     */
    public boolean m_bSettingsChanged = false;
    public int m_nStartMode = 0;
    public boolean m_bSpeakerOn = false;

    public AudioManager audioManager;

    public Object m_testInstructions1;
    public Object m_testInstructions2;
    public Object m_testInstructions3;
    public Object m_testParam3;

    public int timeout;

    /**
     * Latest plug state seen by m_headsetDetector; the back-key handlers refuse to cancel while it
     * is true.
     */
    public boolean bIsHeadsetConnected = false;
    /**
     * Set once the sound has stopped or the question has been triggered; cleared again in
     * internalOnTestStart and internalTestDone.
     */
    public static boolean m_testdisplaymessage;
    /**
     * Guard that lets DisplayTestMessage show the question only once per run, even though both the
     * display timer and an unplug during playback call it.
     */
    public boolean m_bIsDisplayedMsg;
    /**
     * Music stream volume before the test and its maximum index, used to convert volumeLevel
     * percentages and to restore the volume at the end.
     */
    public int maxLevel, originalVolume;
    public double originalPercent;
    public boolean volumeIncrease;

    public TextView mTextStatus;
    public ScrollView mScrollView;
    public ImageView imageView2;

    public String instruction1;
    public String instruction2;
    public String instruction3;

    /**
     * Fills the format specifier of askDescription; set to 1 in internalOnTestStart.
     */
    public int m_maxNumOfSpeakerTimes;
    public boolean m_connectedHeadSet;
    /**
     * Both values are in milliseconds and are turned into whole seconds by integer division when
     * scheduled, so 15000 becomes 15 s and anything under 1000 becomes 0 s.
     */
    public int m_timeToPlaySound;
    public int m_time_display_question;
    /**
     * True from playback start until the question is triggered; the receiver uses it to tell an
     * unplug before playback from an unplug in the middle of playback.
     */
    public static boolean startplay;
    public static ScheduledExecutorService timer_displaymessage = null;
    public static ScheduledExecutorService playingTimer = null;

    public TextView header;
    public int volumeLevel;

    /**
     * When true, testTimer skips stopping the player and updating the screen.
     */
    public boolean m_testDone;

    /**
     * Runs on playingTimer after the play time. It stops the looping sound without releasing it,
     * since displaymessagetimer releases it later, and posts instruction3 and the idle image to
     * the UI thread because it runs off the main thread.
     */
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            if (!m_testDone) {
                try {
                    if(m_player != null){
                        m_player.stop();
                    }
                    runOnUiThread(new MCERunnable(mThrowableHandler) {
                        public void mce_run() {
                            mTextStatus.setText(instruction3);
                            UpdateImageSVG("audio_headphones.svg");
                        }
                    });
                }catch (Exception e){
                    Logger.log(MessageFormatter.format(" [HeadsetTest] (m_headsetDetector) testTimer exception: ", e));
                }

                m_testdisplaymessage = true;
            }
        }
    };

    /**
     * Runs on timer_displaymessage after play time plus question delay. It releases the player,
     * clears startplay and raises the pass/fail question.
     */
    public Runnable displaymessagetimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run(){
            try{
                if (m_player != null) {
                    m_player.stop();
                    m_player.release();
                }
            }catch (Exception e){
                Logger.log(MessageFormatter.format("[HeadsetTest] (displaymessagetimer) Exception in mediaPlayer stop / release ", e));
            }
            m_testdisplaymessage = true;
            startplay = false;
            DisplayTestMessage(true);
        }
    };

    /**
     * Overall timeout armed in internalOnTestStart: stops any playing sound and ends the test as
     * failed with reason Timeout.
     */
    public Runnable testCancel = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            if(m_player != null && m_player.isPlaying()) {
                m_player.stop();
            }
            TestDone(false, true);
        }
    };

    /**
     * Answer deadline: if the user has not answered within alertTimeout seconds, the test fails
     * with reason Timeout.
     */
    public Runnable testCancelAlertTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            TestDone(false, true);
        }
    };

    public Activity instance = this;

    /**
     * Shows the pass/fail question at most once. It first stops the pending display timer so the
     * question cannot be raised a second time, then posts the work to the main looper, because its
     * callers run on executor threads. Only fBRes true does anything inside the posted task.
     */
    private void DisplayTestMessage(final boolean fBRes) {
        if (timer_displaymessage != null)
            timer_displaymessage.shutdownNow();


        if (m_bIsDisplayedMsg)
            return;

        m_bIsDisplayedMsg = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MCERunnable(mThrowableHandler) {
            public void mce_run() {
                if (fBRes) {
                    try {

                        // Button id "1" means pass, "2" fail.
                        JSONArray response = new JSONArray("[{\"caption\" : " + JSONObject.quote(m_jsonTestParams.getString("passKey")) + ", \"id\" : \"1\"}," +
                                "{\"caption\" :" + JSONObject.quote(m_jsonTestParams.getString("failKey")) + ", \"id\" : \"2\"}]");

                        ResponseCallback responseCallback = new ResponseCallback() {
                            public void onResponse(JSONObject response) {
                                int test_result=0;
                                try{
                                    // An id that is missing or not a number leaves test_result at
                                    // 0, which counts as a fail, the same as id "2".
                                    test_result = Integer.parseInt(response.getString("id"));
                                }catch (Exception e){
                                    Logger.log(MessageFormatter.format("[HeadsetTest] (DisplayTestMessage) exception ", e));
                                }

                                boolean passed = (test_result == 1);

                                TestDone(passed, false);
                            }
                        };
                        // Stops and releases the player and deletes the sound file before the
                        // question appears.
                        SpeakerTest(ctx,false);
                        int alertTimeout = m_jsonTestParams.getInt("alertTimeout");
                        // The overall timeout is cancelled and replaced by the answer deadline, so
                        // time spent on the question counts only against alertTimeout (default 10
                        // s).
                        timer.shutdownNow();
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testCancelAlertTimer, alertTimeout, TimeUnit.SECONDS);
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), String.format(m_jsonTestParams.getString("askDescription"), m_maxNumOfSpeakerTimes), "normal", response, responseCallback, ctx);
                    }catch (Exception e) {
                        Logger.log(MessageFormatter.format("[HeadsetTest] (DisplayTestMessage) exception ", e));
                    }
                }
            }
        });
    }

    /**
     * With startTest true it starts looping playback and schedules testTimer to stop it after the
     * play time, e.g. 15000 ms gives 15 s; this needs a loaded, unreleased m_player. With
     * startTest false it stops and releases the player and deletes the sound file. Errors are
     * logged, not thrown.
     */
    private void SpeakerTest(final Context context, boolean startTest) {
        try {
            if (startTest) {
                playingTimer = Executors.newSingleThreadScheduledExecutor();

                m_player.setLooping(true);
                m_player.start();
                playingTimer.schedule(testTimer, m_timeToPlaySound / 1000, TimeUnit.SECONDS);
                startplay = true;
            } else {
                if (m_player != null) {
                    m_player.stop();
                    m_player.release();
                }
                m_ResourceLoader.DeleteSoundFile();
            }
        } catch (Exception e) {
            Logger.log(MessageFormatter.format(" [HeadsetTest] (SpeakerTest) testTimer exception: ", e));
        }
    }

    /**
     * Handles headset plug broadcasts on the main thread. A state extra of 1 means connected; a
     * null intent or a missing extra counts as unplugged.
     */
    public BroadcastReceiver m_headsetDetector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            m_bBlockOnPauseBackKeyPressed = true;
            bIsHeadsetConnected = (intent != null && intent.getIntExtra("state", 0) == 1);

            if (bIsHeadsetConnected) {
                if (volumeIncrease) {
                    // Example: originalVolume 7 and maxLevel 15 give 700 / 15 = 46 by integer
                    // division; with volumeLevel 100 the stream is set to 100 * 15 / 100 = 15.
                    originalPercent = (originalVolume * 100) / maxLevel;
                    if (originalPercent != volumeLevel) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                (int)  ((volumeLevel * maxLevel) / 100),
                                0);
                    }
                }

                mTextStatus.setText(instruction2);
                UpdateImageSVG("audio_headphones_playing.svg");
                SpeakerTest(ctx,true);
                m_connectedHeadSet = true;
                // The display timer counts play time plus question delay, e.g. 15 + 10 = 25 s, so
                // with the defaults the sound stops at 15 s and the question appears 10 s later.
                timer_displaymessage = Executors.newSingleThreadScheduledExecutor();
                new Handler(Looper.getMainLooper()).postDelayed(new MCERunnable(mThrowableHandler) {
                    @Override
                    public void mce_run() {
                        timer_displaymessage.schedule(displaymessagetimer, m_timeToPlaySound / 1000 + m_time_display_question / 1000, TimeUnit.SECONDS);
                    }
                }, 0);
            } else if (!bIsHeadsetConnected && (!startplay)) {
                mTextStatus.setText(instruction1);
            } else if (!bIsHeadsetConnected && startplay) {
                try{
                    m_connectedHeadSet = false;
                    if (m_player != null) {
                        m_player.stop();
                    }
                }catch (Exception e){
                    Logger.log(" [HeadsetTest] (m_headsetDetector) Stopping Media Player Failed");
                }
                try{
                    // Release has its own try so that a failed stop does not skip it.
                    m_player.release();
                }catch (Exception e){
                    Logger.log(" [HeadsetTest] (m_headsetDetector) Releasing Media Player Failed");
                }
                m_testdisplaymessage = true;
                startplay = false;
                DisplayTestMessage(true);
            } else if (m_connectedHeadSet) {
                m_testDone = true;
                SpeakerTest(ctx,false);
            }
        }
    };


    /**
     * Loads the named SVG from the device into the main image and forces software rendering on API
     * 11 and later; an error is logged and leaves the old image in place. It touches a view, so
     * callers run it on the main thread.
     */
    private void UpdateImageSVG(String name) {
        try {
            SvgDrawable resource = m_ResourceLoader.GetSVGResourceFromDevice(name);
            imageView2.setImageDrawable(resource.getDrawable());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) imageView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }catch (Exception e) {
            Logger.log(MessageFormatter.format(" [HeadsetTest] (m_headsetDetector) UpdateImageSVG exception: ", e));
        }
    }

    /**
     * Sets the default texts and values. The numbers match the fallbacks in internalOnTestStart:
     * 15000 ms of playing, 10000 ms of extra wait before the question, a 60 s test timeout, a 10 s
     * answer deadline and full volume.
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.headset_test_header);
        m_testInsturcionsStr = getString(R.string.headset_test_instructions);
        m_testInstructions1 = getString(R.string.headset_testinstructions1);
        m_testInstructions2 = getString(R.string.headset_testinstructions2);
        m_testInstructions3 = getString(R.string.headset_testinstructions3);
        m_testAskTitle = getString(R.string.headset_test_askHeader);
        m_testDescriptionStr = getString(R.string.headset_test_description);
        m_testParam1 = 1;
        m_testParam2 = 15000;
        m_testTimeout = 60;
        m_alertTimeout = 10;
        m_testParam3 = 10000;
        m_volumeLevel = 100;
        m_volumeIncrease = true;
    }

    /**
     * Lets json override the four keys this test adds on top of the base ones.
     */
    @Override
    public void OverrideTestDefaultParams(JSONObject json) {
        super.OverrideTestDefaultParams(json);
        initTestKey("testInstructions01", json);
        initTestKey("testInstructions02", json);
        initTestKey("testInstructions03", json);
        initTestKey("testParam03", json);

    }

    /**
     * Sets the header from the testTitle parameter. On failure, the catch block falls back to the
     * default title through the header field assigned in onCreate, because the local variable
     * declared in the try block is out of scope there.
     */
    public void OverrideTexts() {
        try {
            TextView header;
            header = (TextView) findViewById(R.id.generic_text_header);
            header.setText(m_jsonTestParams.getString("testTitle"));
        } catch (Exception e) {
            header.setText(m_testTitleStr);
            Logger.log("[HeadsetTest] (onCreate) Exception in OverrideTexts " + e);
        }
    }

    /**
     * Abort path: stops the sound, restores mode, speakerphone and volume, unregisters the
     * receiver, reports ABORTED with m_cancelMsg, shuts every executor down and finishes.
     * Unregistering is wrapped because it throws if the receiver is no longer registered.
     */
    @Override
    public void internalOnTestCancel() {
        SpeakerTest(ctx,false);
        if (m_bSettingsChanged) {
            m_bSettingsChanged = false;
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(m_bSpeakerOn);
                audioManager.setMode(m_nStartMode);
            }
            // Volume is restored here only if the settings were changed in this run.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        if(ctx != null) {
            try {
                ctx.unregisterReceiver(m_headsetDetector);
            } catch (Exception e) {
                Logger.log(MessageFormatter.format("[HeadsetTest] (internalOnTestCancel) Failed to unregisterReceiver ", e));
            }
        }
        m_bIsOnPauseCalledAfterTestDone = true;
        mDiagnosticsProxy.done(
                new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.ABORTED)
                        .reason(m_cancelMsg));
        if (timer != null) {
            timer.shutdownNow();
        }
        if (alertTimer != null) {
            alertTimer.shutdownNow();
        }
        if(timer_displaymessage != null){
            timer_displaymessage.shutdownNow();
        }
        if(playingTimer != null) {
            playingTimer.shutdownNow();
            playingTimer = null;
        }
        // The player may already have been released by an earlier path; the error is logged.
        try {
            m_player.release();
            m_ResourceLoader.DeleteSoundFile();
        } catch (Exception ex) {
            Logger.log(MessageFormatter.format("[HeadsetTest] (internalOnTestCancel) Failed to unregisterReceiver ", ex));
        }
        // startplay is static, so clearing it also resets it for any later instance.
        startplay = false;
        finish();
    }

    /**
     * The order matters: defaults first, then json overrides, then texts. The state flags are
     * reset because several are static and would otherwise carry over from earlier runs. Each
     * parameter read falls back to its default if the key is missing or has the wrong type.
     */
    @Override
    public void internalOnTestStart(JSONObject json) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(json);
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;
        startplay = false;
        m_bIsDisplayedMsg = false;
        timer = Executors.newSingleThreadScheduledExecutor();
        // The sound file loaded here is later deleted by SpeakerTest(false) or the cancel path.
        m_player = m_ResourceLoader.GetExternalFileMediaPlayer("audiotest_chaser.mp3", HeadsetTest.class.getSimpleName(), false);
        m_connectedHeadSet = false;
        m_testdisplaymessage = false;
        m_maxNumOfSpeakerTimes = 1;

        try {
            instruction1 = m_jsonTestParams.getString("testInstructions01");
        } catch (Exception e) {
            instruction1 = getString(R.string.headset_testinstructions1);
        }

        mTextStatus.setText(instruction1);

        try {
            instruction2 = m_jsonTestParams.getString("testInstructions02"); // will be shown after a headset is connected.
        } catch (Exception e) {
            instruction2 = getString(R.string.headset_testinstructions2);
        }

        try {
            instruction3 = m_jsonTestParams.getString("testInstructions03"); // will be shown once the sound has finished playing.
        } catch (Exception e) {
            instruction3 = getString(R.string.headset_testinstructions3);
        }

        try {
            m_timeToPlaySound = m_jsonTestParams.getInt("testParam02"); //15000  ->  time to play sound.
        } catch (Exception e) {
            m_timeToPlaySound = 15000;
        }

        try {
            m_time_display_question = m_jsonTestParams.getInt("testParam03"); //10000  ->  extra time before the question is displayed.
        } catch (Exception e) {
            m_time_display_question = 10000;
        }

        try {
            volumeLevel = m_jsonTestParams.getInt("volumeLevel");
        } catch (JSONException e) {
            volumeLevel = 100;
        }

        try {
            volumeIncrease = m_jsonTestParams.getBoolean("volumeIncrease");
        } catch (JSONException e) {
            volumeIncrease = true;
        }

        // Saves the current mode and speakerphone state so that both end paths can put them back.
        if (audioManager != null) {
            m_nStartMode = audioManager.getMode();
            m_bSpeakerOn = audioManager.isSpeakerphoneOn();
            m_bSettingsChanged = true;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }

        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: maxLevel 15 and volumeLevel 50 set index 750 / 100 = 7; with volumeIncrease
        // false the user's volume is left unchanged.
        if (volumeIncrease) {
            originalPercent = (originalVolume * 100) / maxLevel;
            if (originalPercent != volumeLevel) {
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC, (int) ((volumeLevel * maxLevel) / 100), 0);
            }
        }

        // Registered after the player, texts and volume are ready, because the headset plug
        // broadcast is sticky and may be delivered straight away with the current state.
        ctx.registerReceiver(m_headsetDetector, new IntentFilter(
                Intent.ACTION_HEADSET_PLUG));

        // Armed last: a timeout of 0 ends the test at once, and its cleanup must find the audio
        // settings and the receiver it undoes already in place.
        try {
            // A missing or invalid timeout schedules 60 s instead; timeout records the value used.
            timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
            timeout = m_jsonTestParams.getInt("timeout");
        } catch (Exception e) {
            timer.schedule(testCancel, 60, TimeUnit.SECONDS);
            timeout = 60;
        }
    }

    /**
     * Finish path for pass, fail and timeout. It restores mode and speakerphone once, unregisters
     * the receiver, reports PASS, or FAIL with reason Timeout when canceledByTimeout, stops the
     * executors, restores the music volume and closes the activity.
     */
    @Override
    public void internalTestDone(boolean passed, boolean canceledByTimeout) {
        Logger.log("in testDoneHeadset");
        m_bIsOnPauseCalledAfterTestDone = true;
        if (m_bSettingsChanged) {
            m_bSettingsChanged = false;
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(m_bSpeakerOn);
                audioManager.setMode(m_nStartMode);
            }
        }
        if(ctx != null) {
            try {
                ctx.unregisterReceiver(m_headsetDetector);
            }catch (Exception e){
                Logger.log(MessageFormatter.format("[HeadsetTest] (internalTestDone) Failed to unregisterReceiver ", e));
            }
        }
        if(m_testdisplaymessage){
            m_testdisplaymessage = false;
        }
        if (passed)mDiagnosticsProxy.done(
                new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.PASS)
                        .reason("Test Success"));
        else
            mDiagnosticsProxy.done(
                    new DiagnosticsResultBuilder()
                            .result(DiagnosticsResultBuilder.Results.FAIL)
                            .reason(canceledByTimeout ? "Timeout" : "Test Failed"));
        if (alertTimer != null) {
            alertTimer.shutdownNow();
        }

        timer.shutdownNow();

        if(timer_displaymessage != null)
        {
            timer_displaymessage.shutdownNow();
        }

        // The volume is restored whether or not m_bSettingsChanged was set.
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC, originalVolume, 0);

        finish();
    }

    /**
     * With a headset connected, the back key does not cancel the test; it only sends
     * ACTION_CLOSE_SYSTEM_DIALOGS. Without a headset, it aborts with reason Back key pressed.
     */
    @Override
    public void onBackPressed() {
        if(bIsHeadsetConnected)
        {
            try {
                m_bBlockOnPauseBackKeyPressed = true;
                Intent closeDialog = new Intent(
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                ctx.sendBroadcast(closeDialog);
            }catch (Exception e) {
                Logger.log(MessageFormatter.format("[HeadsetTest] (onBackPressed) Exception while trying to send CLOSE_SYSTEM_DIALOGS broadcast ", e));
            }
        }else {
            m_cancelMsg = "Back key pressed";
            onTestCancel();
        }
    }

    /**
     * Binds the views, gets the AudioManager and loads the font and icons; an icon failure is
     * logged and setup carries on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        ImageView imageView1 = (ImageView) findViewById(R.id.generic_icon);
        imageView2 = (ImageView) findViewById(R.id.generic_image_full);
        audioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);

        mScrollView = (ScrollView) findViewById(R.id.generic_scroll_instructions);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

        header = (TextView) findViewById(R.id.generic_text_header);
        Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(typeface);
        try {
            SvgDrawable res1 = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            SvgDrawable res2 = m_ResourceLoader.GetSVGResourceFromDevice("audio_headphones.svg");
            imageView1.setImageDrawable(res1.getDrawable());
            imageView2.setImageDrawable(res2.getDrawable());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                imageView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                imageView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception ex) {
            Logger.log(MessageFormatter.format("[HeadsetTest] (onCreate) Exception in mediaPlayer stop / release ", ex));
        }
        // internalOnTestStart registers the receiver through ctx, so it relies on this assignment.
        ctx = this;

        mDiagnosticsProxy.ready();
    }

    /**
     * The menu stays empty, and any item selection is consumed with no action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Same rule as onBackPressed, but with a headset connected it also sends a local RestartMe
     * broadcast naming this class and tells the user the test will resume.
     */
    @Override
    public void onTestCancelBackKey() {
        if(bIsHeadsetConnected) {
            try {
                m_bBlockOnPauseBackKeyPressed = true;
                Intent closeDialog = new Intent(
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                ctx.sendBroadcast(closeDialog);
                //notify platform to restart me
                Intent i = new Intent("com.dortatix.mceiotraceagent.RestartMe");
                i.putExtra("Activity", this.getClass().getName());
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                Toast.makeText(this, "Test will resume shortly", Toast.LENGTH_LONG).show();
            }catch (Exception ex){
                Logger.log(MessageFormatter.format("[HeadsetTest] (onTestCancelBackKey) Exception while trying to send CLOSE_SYSTEM_DIALOGS broadcast ", ex));
            }
        }else {
            m_cancelMsg = "Back key pressed";
            onTestCancel();
        }
    }

    /**
     * Leaving the activity by the user's choice, such as pressing Home, always aborts the test,
     * with the same reason as the back key.
     */
    @Override
    public void onUserLeaveHint () {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

}
