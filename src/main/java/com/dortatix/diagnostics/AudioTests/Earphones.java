/*
 * Runs an interactive earphone-microphone test as an activity that reports PASS, FAIL or ABORTED
 * through mDiagnosticsProxy. internalOnTestStart loads parameters, sets the music volume,
 * registers two receivers for headset plug events plus a local "cancelSecondPage" receiver, and
 * arms a timeout that fails the test. On plug-in, m_headsetDetector hands off to
 * RecordingActivity, which sets the texts and rearms the timeout, while m_headsetRecorder shows a
 * countdown and starts the AudioRecorder. After recording, the user unplugs and answers a
 * pass/fail prompt; unplugging too early fails. Each ending path runs cleanUp, reports a result
 * and finishes the activity.
 */
package com.dortatix.diagnostics.AudioTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.AudioTests.AudioUtils.AudioRecorder;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state below is written from the main thread, the broadcast receivers and the
 * single-thread executors; the static timer and secondCtx belong to the class rather than to one
 * instance.
 */
public class Earphones extends TestLibraryActivity implements DiagnosticsInterface
{
    /**
     * Raw start parameters from internalOnTestStart; testStart reads the optional
     * testInstructions02 and testInstructions03 keys from here rather than from m_jsonTestParams.
     */
    public JSONObject params;
    /**
     * Recording length in milliseconds: testParam01 seconds times 1000, or 10000 when that key is
     * missing. It is set in testStart and drives the countdown.
     */
    public long m_timeToRecord;
    public ImageView audiospeakericon, earphonesimage;
    public TextView header,instructions;
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Context handed to askUser for the pass/fail prompt; reset to null at each test start.
     */
    public static Context secondCtx;
    public static boolean bIsSecondActivityOpened;
    public AudioManager m_AudioManager;
    /**
     * volumeLevel is a target percentage of maxLevel. originalVolume is the music stream index
     * before the test, put back on done and on cancel.
     */
    public int volumeLevel, maxLevel, originalVolume;
    public double originalPercent;
    public boolean volumeIncrease;
    public Activity ctx;
    /**
     * Static so the timeout armed in internalOnTestStart can be shut down by testStart when it
     * rearms; cleanUp sets it to null.
     */
    public static ScheduledExecutorService timer;
    public RecordingActivity recordingActivity;
    /**
     * Set false when recording starts and true after each countdown tick.
     */
    public boolean recordingnotendede = false;
    public AudioRecorder m_audioRecorder = null;
    /**
     * True once startRecording has run. The unplug branches of m_headsetRecorder only act when it
     * is set, so they ignore an unplug that happens before recording.
     */
    public boolean startrecord = false;
    public String disconnectInstructions;
    public SvgDrawable imageSvgDisconnect;
    /**
     * Created in testStart. m_headsetRecorder schedules the countdown loop on it, so testStart
     * must run before that receiver's plug-in branch.
     */
    public ScheduledExecutorService timerUiThread = null;
    public boolean audioclosed = false;
    /**
     * Last headset intent seen by m_headsetRecorder; testTimer reads its state to tell whether the
     * earphones are already out.
     */
    public Intent intentPlugIn;
    /**
     * Fired by timer or alertTimer when time runs out; the second argument true marks the failure
     * as a timeout rather than a plain fail.
     */
    public Runnable testRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };
    public Object m_testInstructions1;
    public ScheduledExecutorService alertTimer;
    /**
     * Handles the local "cancelSecondPage" broadcast by aborting the test as a back-key press.
     */
    public BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TestDoneFromSecondActivity();
        }
    };
    /**
     * startTime is the wall-clock time in ms at test start; CurrentTime holds the seconds that
     * passed from then until the headset was plugged in.
     */
    public long startTime;
    public long CurrentTime;
    public int sessionId;
    public TextView recordingTimerText;
    /**
     * Seconds left on the countdown. It is -1 before recording and after the test ends, and 0 in
     * the final second. The unplug branches use 0 to tell a finished recording from an early
     * unplug.
     */
    public long timetonow;
    public ScheduledExecutorService startRecording;
    public boolean m_bShowBottomToolbar;
    public BroadcastReceiver m_headsetDetector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State 1 means plugged in. The receiver unregisters itself so that later plug events
            // do not restart the recording phase.
            if(intent.getIntExtra("state", 0) == 1) {
                try {
                    ctx.unregisterReceiver(m_headsetDetector);
                } catch (IllegalArgumentException e) {
                    Logger.error("[Earphones] (m_headsetDetector) failed to unregisterReceiver " + e);
                }
                // Whole seconds, rounded down: a plug-in 12.7 s after start gives 12.
                CurrentTime = (System.currentTimeMillis() - startTime)/1000;
                recordingActivity.initActivity();
            }
        }
    };

    /**
     * A helper, not an Android activity. It holds the recording-phase state and steps, and works
     * on the outer activity's views and timers.
     */
    public class RecordingActivity
    {
        public final int m_timeToStartRecording = 0;
        public long CurrentTime;
        /**
         * Seconds left for the whole test after plug-in: the timeout parameter minus the seconds
         * already spent.
         */
        public int timeout;
        public boolean m_bSecondEarphone;
        public boolean performingRecord = false;
        public boolean bIsSecondActivityOpened;

        /**
         * Same timeout action as the outer field; testStart schedules this copy.
         */
        public Runnable testRunnable = new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                TestDone(false, true);
            }
        };

        /**
         * Called on plug-in. It swaps in the recording icon and image, then runs testStart. A
         * failed image load is only logged and does not stop the test.
         */
        private void initActivity()
        {
            // Elapsed seconds come from the launching intent's "CurrentTime" extra, which defaults
            // to 0. testStart subtracts them from the timeout.
            CurrentTime = getIntent().getExtras().getLong("CurrentTime");
            // secondMic selects the second set of header and instruction strings.
            m_bSecondEarphone = getIntent().getExtras().getBoolean("secondMic", false);
            recordingTimerText.setVisibility(View.VISIBLE);
            SvgDrawable imageSvg;
            try {
                imageSvg = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
                audiospeakericon.setImageDrawable(imageSvg.toDrawable());
            }
            catch (Exception e) {
                Logger.error(MessageFormatter.concat("[Earphones] (initActivity) failed to get svg icon: ", e));
            }
            try
            {
                imageSvg = m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Record.svg");
                earphonesimage.setImageDrawable(imageSvg.toDrawable());
            }
            catch (Exception e) {
                Logger.error(MessageFormatter.concat("[Earphones] (initActivity) failed to get svg image: ", e));
            }

            testStart();
        }

        /**
         * Updates the Earphones activity with the correct instructions.
         */
        private void testStart()
        {
            m_testTitleStr =  getString(m_bSecondEarphone ? R.string.microphone_test_header2 : R.string.Earphones_test_header);
            m_testInsturcionsStr = getString(m_bSecondEarphone ? R.string.Earphones2_test_instructions : R.string.Earphones_test_instructions);
            m_testAskTitle = getString(R.string.earphones2_test_askHeader);
            m_testDescriptionStr = getString(R.string.earphones_test_description);

            // override with sample default parameters.
            m_testParam1 = 10;
            m_testParam2 = true;
            m_testTimeout = 40;
            m_alertTimeout = 10;

            // override test default parameters with parameters from JSON
            try
            {
                // Parameter text may use <br/> line breaks, which are turned into newlines for the
                // TextView. Without the key, the resource string is used.
                if (params.has("testInstructions02"))
                {
                    String str = params.getString("testInstructions02");
                    str = str.replaceAll("<br/>", "\n");
                    m_jsonTestParams.put("testInstructions02", str);
                } else
                {
                    m_jsonTestParams.put("testInstructions02", m_testInsturcionsStr);
                }

                // This is the text later handed to AudioRecorder; a built-in English fallback is
                // used when the key is absent.
                if (params.has("testInstructions03"))
                {
                    String str = params.getString("testInstructions03");
                    str = str.replaceAll("<br/>", "\n");
                    m_jsonTestParams.put("testInstructions03", str);
                } else
                {
                    String sampleTestInstructions = "Playing the recorded sound.\nPlease listen through the earphones.\nNote: Increase volume if needed.";
                    m_jsonTestParams.put("testInstructions03", sampleTestInstructions);
                }
            }
            catch (Exception e)
            {
                Logger.error(MessageFormatter.concat("[Earphones] (testStart) Exception_1: ", e));
            }

            // Text shown on the second screen after recording; falls back to a resource string
            // when the key is missing.
            try { disconnectInstructions = m_jsonTestParams.getString("testInstructions04"); } catch (JSONException e) { disconnectInstructions = getString(R.string.Earphones_test_instructions_disconnect); }

            try { imageSvgDisconnect = m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Disconnect.svg");} catch (Exception e) {
                Logger.error(MessageFormatter.concat("[Earphones] (testStart) failed to get svg image: ", e));
            }

            try
            {
                header.setText(m_jsonTestParams.getString("testTitle"));
                instructions.setText(m_jsonTestParams.getString("testInstructions02"));
            }
            catch (Exception e) {
                Logger.error(MessageFormatter.concat("[Earphones] (testStart) failed to testTitle \\ testInstructions02: ", e));
            }
            // Each run of testStart makes fresh executors and resets the flags, so a new recording
            // phase starts from the not-recording state with timetonow at -1.
            timerUiThread = Executors.newSingleThreadScheduledExecutor();
            if (null != timer) {
                timer.shutdownNow();
            }
            timer = Executors.newSingleThreadScheduledExecutor();
            performingRecord = false;
            bIsSecondActivityOpened = false;
            startrecord = false;
            audioclosed = false;
            timetonow = -1;
            startRecording = Executors.newSingleThreadScheduledExecutor();
            try
            {
                // For example, testParam01 10 gives 10000 ms. A timeout of 40 with CurrentTime 12
                // rearms the failure for 28 s from now.
                m_timeToRecord = m_jsonTestParams.getInt("testParam01")*1000;
                timeout = m_jsonTestParams.getInt("timeout") - (int)CurrentTime;
                // This replaces the static timer created in internalOnTestStart, which was shut
                // down above, so only this one runs testRunnable.
                timer.schedule(testRunnable, timeout, TimeUnit.SECONDS);
            }
            catch (Exception e) {
                // If either key is missing or invalid, both values fall back: 10 s of recording,
                // and 40 s total minus the elapsed seconds.
                m_timeToRecord = 10000;
                timeout = 40 - (int)CurrentTime;
                timer.schedule(testRunnable, timeout, TimeUnit.SECONDS);
            }
        }

        /**
         * Registered through AudioRecorder.onFinish. It switches to the main thread to show the
         * unplug instructions and image on the second screen.
         */
        public Runnable testTimer = new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
                    @Override
                    public void mce_run() {
                        Earphones2.updateUI(disconnectInstructions, imageSvgDisconnect);
                        // If the last headset event was not a plug-in, the earphones are already
                        // out, so the prompt is shown now. Otherwise m_headsetRecorder shows it on
                        // unplug.
                        if (intentPlugIn.getIntExtra("state", 0) != 1) {
                            DisplayTestMessage(true);
                            Earphones2.bHomeButtonPressed = false;
                        }
                    }
                });
            }
        };

        /**
         * Used to display to the user a dialog with Pass\Fail parameters.
         * If user presses pass, the returned value through the DiagnosticsProxy is True.
         * If user presses fail, the returned value through the DiagnosticsProxy is False.
         */
        private void DisplayTestMessage(final boolean fBRes)
        {
            new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
                @Override
                public void mce_run() {
                    // With false nothing is shown; every caller in this class passes true.
                    if (!fBRes)
                        return;

                    try
                    {
                        // Two buttons are built: id "1" with the passKey caption and id "2" with
                        // the failKey caption. JSONObject.quote escapes the captions so any text
                        // keeps the array valid.
                        JSONArray jArray = new JSONArray("[{\"caption\" : " + JSONObject.quote(m_jsonTestParams.getString("passKey")) + ", \"id\" : \"" + "1" + "\"},"
                                + "{\"caption\" :" + JSONObject.quote(m_jsonTestParams.getString("failKey")) + ", \"id\" : \"" + "2" + "\"}]");
                        ResponseCallback callback = new ResponseCallback()
                        {
                            @Override
                            public void onResponse(JSONObject response) {
                                int returnedTextId = 0;
                                try
                                {
                                    // A missing or non-numeric id leaves 0, which counts as a fail
                                    // just like id 2.
                                    returnedTextId = Integer.parseInt(response.getString("id"));
                                } catch (Exception e) {
                                    Logger.error(MessageFormatter.concat("[Earphones] (DisplayTestMessage) failed to parse result ", e));
                                }

                                boolean bResponse = (returnedTextId == 1);
                                TestDone(bResponse, false);
                            }
                        };
                        // Stops the overall timeout while waiting for the user; alertTimer then
                        // replaces it with the shorter alertTimeout.
                        timer.shutdownNow();
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", jArray, callback, secondCtx);

                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                    }
                    catch (Exception e)
                    {
                        Logger.error(MessageFormatter.concat("[Earphones] (DisplayTestMessage) Exception: ", e));
                        // Any missing key or prompt error ends the test as a plain failure, not a
                        // timeout.
                        TestDone(false, false);
                    }
                }
            });
        }

        /**
         * Starts the recording of the microphones.
         */
        public void startRecording()
        {
            // These flags are set before the recorder is built, so from now on an unplug is judged
            // by the countdown even if building the recorder fails.
            startrecord = true;
            recordingnotendede = false;

            try {
                // The recording length is testParam01 seconds in ms, read again from the
                // parameters rather than taken from m_timeToRecord. Earphones2.class, whose UI
                // testTimer later updates, is passed to the recorder.
                m_audioRecorder = new AudioRecorder(m_jsonTestParams.getInt("testParam01") * 1000,
                        false, ctx, Earphones2.class,
                        m_jsonTestParams.getString("testTitle"),
                        m_jsonTestParams.getString("testInstructions03"),
                        mThrowableHandler,
                        m_bShowBottomToolbar);

                performingRecord = true;
                m_audioRecorder.record();
                m_audioRecorder.onFinish(testTimer);
            } catch (Exception e) {
                // Failures are only logged; the timeout armed in testStart still ends the test.
                Logger.error(MessageFormatter.concat("[Earphones] (startRecording) Exception: ", e));
            }
        }
    }


    /**
     * Receiver that starts recording when the headset is plugged in and handles its removal.
     */
    public BroadcastReceiver m_headsetRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Saved for testTimer, which checks whether the headset is still in when recording
            // ends.
            intentPlugIn = intent;
            // The countdown label starts at the full recording length in seconds, for example 10
            // for 10000 ms.
            recordingTimerText.setText(String.valueOf(m_timeToRecord/ 1000));
            final long recordStart = System.currentTimeMillis();
            if(intent.getIntExtra("state", 0) == 1) {
                // Runs at once on timerUiThread. It sleeps in one-second steps, so it must stay
                // off the main thread.
                timerUiThread.schedule(new MCERunnable(mThrowableHandler) {
                    @Override
                    public void mce_run() {
                        if (volumeIncrease) {
                            // Integer percentage of the current index: for example, 7 of 15 gives
                            // 700/15 = 46. A target of 50 then sets 15*50/100 = 7.5, which is cast
                            // down to 7.
                            originalPercent = (originalVolume * 100) / maxLevel;
                            if (originalPercent != volumeLevel) {
                                int percentage = volumeLevel;
                                double newVolume = maxLevel * percentage;
                                newVolume /= 100;
                                m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, 0);
                            }
                        }
                        long timeToSignal = System.currentTimeMillis() - recordStart;
                        // Elapsed time is measured before each one-second sleep. With 10000 ms and
                        // a measured 9005 ms, the label shows (10000-9005)/1000 = 0, the final
                        // tick. An interrupt from shutdownNow ends the loop.
                        while (timeToSignal < m_timeToRecord && !Thread.currentThread().isInterrupted()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Logger.error("[Earphones] (m_headsetRecorder) failed to sleep current thread " + e);
                                // Restore the interrupt flag and stop counting.
                                Thread.currentThread().interrupt();
                                return;
                            }
                            final long finalTimeToSignal = timeToSignal;
                            // TextView changes must happen on the UI thread.
                            runOnUiThread(new MCERunnable(mThrowableHandler) {
                                @Override
                                public void mce_run() {
                                    recordingTimerText.setText(String.valueOf((m_timeToRecord - finalTimeToSignal) / 1000));
                                    timetonow = (m_timeToRecord - finalTimeToSignal) / 1000;
                                }
                            });
                            timeToSignal = System.currentTimeMillis() - recordStart;
                            recordingnotendede = true;
                        }
                    }
                }, 0,
                        TimeUnit.SECONDS);
                // Recording starts right after the countdown is scheduled and runs alongside it.
                recordingActivity.startRecording();
            }
            else if((intent.getIntExtra("state", 0) != 1) && (startrecord == true) && (timetonow != 0))
            {
                // Unplugged after recording started but before the countdown reached 0, including
                // the -1 state: the test fails.
                TestDone(false, false);
            }
            else if ((intent.getIntExtra("state", 0) != 1) && (startrecord == true) && (timetonow == 0))
            {
                // Unplugged in the final second or later: close the recorder and ask the user for
                // a verdict.
                if(null != m_audioRecorder) {
                    m_audioRecorder.stop();
                    try {
                        m_audioRecorder.close(true);
                    } catch (Exception e) {
                        Logger.error(MessageFormatter.concat("[Earphones] (m_headsetRecorder) failed to close audio recorder ", e));
                    }
                }
                recordingActivity.DisplayTestMessage(true);
            }
        }
    };

    /**
     * Binds the generic layout, loads the connect image and creates the RecordingActivity helper
     * before telling the proxy it is ready, since the test-start path uses these views and the
     * helper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        m_AudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        ctx = this;

        header = findViewById(R.id.generic_text_header);
        instructions = findViewById(R.id.generic_text_instructions);
        audiospeakericon = findViewById(R.id.generic_icon);
        earphonesimage = findViewById(R.id.generic_image_full);
        recordingTimerText = findViewById(R.id.generic_recording_timer);
        // The timer label stays hidden until initActivity shows it on plug-in.
        recordingTimerText.setVisibility(View.INVISIBLE);
        Typeface typeFace = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(typeFace);



        SvgDrawable imageSvg;
        try
        {
            imageSvg = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            audiospeakericon.setImageDrawable(imageSvg.toDrawable());
        }
        catch (Exception e)
        {
            Logger.error(MessageFormatter.concat("[Earphones] (onCreate) failed to get svg icon ", e));
        }
        try
        {
            imageSvg = m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Connect.svg");
            earphonesimage.setImageDrawable(imageSvg.toDrawable());
        } catch (Exception e){
            Logger.error(MessageFormatter.concat("[Earphones] (onCreate) failed to get svg image ", e));
        }

        // The SVG image views draw in a software layer on API 15 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            audiospeakericon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            earphonesimage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        recordingActivity = new RecordingActivity();
        mDiagnosticsProxy.ready();
    }

    @Override
    public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();
        // Defaults applied before the parameters: the title, the first instructions and a 40 s
        // timeout.
        m_testTitleStr = getString(R.string.Earphones3_test_header);
        m_testInstructions1 = getString(R.string.Earphones3_test_instructions);
        m_testTimeout = 40;
    }
    @Override
    public void OverrideTestDefaultParams(JSONObject jsonTestParams){
        super.OverrideTestDefaultParams(jsonTestParams);
        initTestKey("testInstructions01",jsonTestParams);
        // An absent key means no bottom toolbar; the flag is passed on to AudioRecorder.
        m_bShowBottomToolbar = jsonTestParams.optBoolean("showBottomToolbar",false);
    }
    /**
     * Shows the title and plug-in instructions. If a key is missing, only empty views get the
     * default strings, so text already shown is kept.
     */
    public void OverrideTexts(){
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            instructions.setText(m_jsonTestParams.getString("testInstructions01"));
        }
        catch (Exception e) {
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);
            if(instructions.getText().equals(""))
                instructions.setText(m_testInsturcionsStr);
        }
    }
    @Override
    public void internalOnTestStart(JSONObject params)
    {
        // Order matters: defaults first, then parameter overrides, then the texts read from
        // m_jsonTestParams.
        this.params = params;
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        OverrideTexts();
        alertTimer = null;

        // Both receivers listen for the same plug event, and the detector is registered first.
        // m_headsetRecorder's plug-in branch relies on timerUiThread and the flags that the
        // detector's path sets up in testStart.
        ctx.registerReceiver(m_headsetDetector,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        ctx.registerReceiver(m_headsetRecorder,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster, new IntentFilter("cancelSecondPage"));
        secondCtx = null;
        // Reference point for CurrentTime when the headset is plugged in.
        startTime = System.currentTimeMillis();
        // First timeout; testStart replaces it with a rearmed one once the headset is plugged in.
        timer = Executors.newSingleThreadScheduledExecutor();
        m_bIsOnPauseCalledAfterTestDone = false;
        try
        {
            timer.schedule(testRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            timer.schedule(testRunnable, 40, TimeUnit.SECONDS);
        }
        try {
            // Defaults are a volume target of 100 percent with the volume change enabled.
            volumeLevel = m_jsonTestParams.getInt("volumeLevel");
        }catch(JSONException e)
        {
            volumeLevel = 100;
        }
        try {
            volumeIncrease = m_jsonTestParams.getBoolean("volumeIncrease");
        }catch(JSONException e)
        {
            volumeIncrease = true;
        }
        // Saved so that internalTestDone and internalOnTestCancel can put the music volume back.
        originalVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxLevel = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volumeIncrease) {
            // The volume is only set when the rounded-down current percentage differs from the
            // target; for example, 15 of 15 is 100 and is left alone.
            originalPercent = (originalVolume * 100) / maxLevel;
            if (originalPercent != volumeLevel) {
                int percentage = volumeLevel;
                double newVolume = maxLevel * percentage;
                newVolume /= 100;
                m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, 0);
            }
        }
    }

    /**
     * Releases what the test holds: receivers, executors, the second screen and the recorder. Each
     * unregister catches IllegalArgumentException because m_headsetDetector may already have
     * unregistered itself on plug-in. internalCleanup is passed to the recorder's close: true on
     * cancel, false otherwise.
     */
    private void cleanUp(boolean internalCleanup)
    {
        try
        {
            ctx.unregisterReceiver(m_headsetRecorder);
        }
        catch (IllegalArgumentException e)
        {
            Logger.error("[Earphones] (TestDoneFromSecondActivity) failed to unregister m_headsetRecorder receiver  " + e);
        }
        try
        {
            ctx.unregisterReceiver(m_headsetDetector);
        }
        catch (IllegalArgumentException e)
        {
            Logger.error("[Earphones] (TestDoneFromSecondActivity) failed to unregister m_headsetDetector receiver  " + e);
        }
        try
        {
            localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
        }
        catch (IllegalArgumentException e)
        {
            Logger.error("[Earphones] (TestDoneFromSecondActivity) failed to unregister secondActivityClosedBroadcaster receiver  " + e);
        }

        // shutdownNow drops the pending timeout, so testRunnable no longer fires after the test
        // has ended.
        if (null != timer)
        {
            timer.shutdownNow();
            timer = null;
        }
        if (null != alertTimer) {
            alertTimer.shutdownNow();
        }
        // The second screen is closed only when the static flag says it was opened.
        if(bIsSecondActivityOpened) {
            Earphones2.CloseEarphones2();
        }

        if (null != startRecording) {
            startRecording.shutdownNow();
        }

        if (null != m_audioRecorder) {
            m_audioRecorder.stop();
            try {
                m_audioRecorder.close(internalCleanup);
            } catch (Exception e) {
                Logger.error(MessageFormatter.concat("[Earphones] (cleanUp) failed to close audio recorder ", e));
            }
        }
        // Interrupts the countdown loop, which checks the interrupt flag each second.
        if (timerUiThread != null) {
            timerUiThread.shutdownNow();
            timerUiThread = null;
        }
        m_bIsOnPauseCalledAfterTestDone = true;
        m_audioRecorder = null;
    }

    /**
     * Called when the second screen sends "cancelSecondPage". It cleans up, reports ABORTED as a
     * back-key press, closes the second screen and finishes.
     */
    public void TestDoneFromSecondActivity()
    {
        cleanUp(false);
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("Back key pressed"));

        if (null != m_audioRecorder && !audioclosed) {
            m_audioRecorder.stop();
            try {
                m_audioRecorder.close(true);
            } catch (Exception e) {
                Logger.error(MessageFormatter.concat("[Earphones] (TestDoneFromSecondActivity) failed to close audio recorder ", e));
            }
            m_audioRecorder = null;
        }
        Earphones2.CloseEarphones2();
        ctx.finish();
    }

    /**
     * Cleans up with internalCleanup true, then restores the volume and reports ABORTED with
     * m_cancelMsg as the reason.
     */
    @Override
    public void internalOnTestCancel()
    {
        cleanUp(true);
        m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        audioclosed = false;
        ctx.finish();
    }

    /**
     * Restores the volume, then reports PASS, or FAIL with the reason "Timeout" or "Test Failed"
     * depending on the timeout flag.
     */
    @Override
    public void internalTestDone(boolean successful, boolean timeout) {
        cleanUp(false);

        m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume,0 );
        if (successful)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
        else {
            String reason = timeout ? "Timeout" : "Test Failed";
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(reason));
        }
        // Back to the not-counting state.
        timetonow = -1;
        if (null != m_audioRecorder && !audioclosed) {
            m_audioRecorder.stop();
            try {
                m_audioRecorder.close(true);
            } catch (Exception e) {
                Logger.error(MessageFormatter.concat("[Earphones] (cleanUp) failed to close audio recorder ", e));
            }
            m_audioRecorder = null;
        }

        Earphones2.CloseEarphones2();
        ctx.finish();

    }

    //Back key cancels the test.
    @Override
    public void onBackPressed(){
        // m_cancelMsg is the reason that internalOnTestCancel reports.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestCancelBackKey() {
        // Same handling as onBackPressed, for the back-key cancel path.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    /**
     * If user leaves the app using the home virtual button\key, the activity is paused and the event is flagged.
     */

    @Override
    public void onUserLeaveHint()
    {
        // Pauses through onPause right away, then flags the exit through the home button.
        super.onUserLeaveHint();
        onPause();
        isOnUserLeaveHintCalled = true;
    }

}
