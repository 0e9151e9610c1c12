package com.dortatix.diagnostics.AudioTests;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.PermissionChecker;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

// Earphones test: records from the headset microphone and plays the recording back.

public class EarphonesNew extends TestLibraryActivity {

    // members

    // flags to manage the volume setting
    public boolean volumeIncrease;
    public int originalVolume;
    public boolean isRecordingStarted = false;
    public TextView recordingTimerText;
    public ScheduledExecutorService timerUiThread = null;

    // track lock - controls the sound bytes passing into the earphones
    public AudioTrack track = null;

    // flag that indicates if the headset has a microphone
    public boolean bIsHeadsetPlugged = false;
    public boolean bIsHeadsetSupportsMic = false;

    public ImageView earphonesImage;

    public Thread testThread;
    public TextView header;
    public TextView instructions;

    public String alertTitle;
    public String alertDescription;
    public String alertPassKey;
    public String alertFailKey;
    public int alertTimeout;
    public ArrayList<String> testInstructions;

    public static ScheduledExecutorService alertTimer;
    public static ScheduledExecutorService testMainTimeout;

    // duration to record the audio bytes
    public int m_timeToRecord = 10;

    public int instructionsIterator = 0;

    public int volumeLevel = 100;

    public boolean bIgnoreMultipleCalls = false;
    public boolean bIgnoreMultipleCalls2 = false;

    public boolean bIsTestCanceled = false;
    public boolean bIsUserRemovedTheHeadphones = false;

    public boolean bIsConnected = false;  // device is plugged to a charger
    public boolean bIsConnectedOnStart = false;


    // constructor

    public EarphonesNew(){ }

    public BroadcastReceiver m_HeadsetDetector = new BroadcastReceiver() {

        // Receives the broadcast intent from the OS.
        // Runs on the process main thread.

        @Override
        public void onReceive(Context context, Intent intent) {

            // the headset state:
            // plugged = 1
            // unplugged = 0
            try {
                bIsHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
            }
            catch (Exception e) {
                Logger.e("[EarphonesNew] (m_HeadsetDetector) Exception try to obtain headset state: " + e);
            }

            // flag that indicates if the earphones supports a microphone
            try {
                bIsHeadsetSupportsMic = intent.getIntExtra("microphone", 0) == 1;
            }
            catch (Exception e) {
                Logger.e("[EarphonesNew] (m_HeadsetDetector) Exception try to obtain headset microphone support: " + e);
            }

            // check if the earphones is plugged and has a microphone
            if (bIsHeadsetPlugged && bIsHeadsetSupportsMic) {
                // ACTION_HEADSET_PLUG is sticky and can fire several times. This flag makes the
                // record-and-play sequence and the timer start only once per activity.
                if(!isRecordingStarted) {

                    // change the image - recording headphones brighter
                    isRecordingStarted = true;
                    // isRecordingStarted is set before anything else, so a repeated plug broadcast
                    // arriving while this block runs cannot start a second recording.
                    changeSVGAndInstructions(earphonesImage, "HW_Audio_Earphones_Record.svg");

                    // change the volume level
                    if(volumeIncrease) {
                        setDeviceVolumeByPercent(context, volumeLevel);
                    }

                    final long recordStart = System.currentTimeMillis();
                    // show timer on the ui thread
                    timerUiThread.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // customize the priority of the timer thread
                            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                            while (true) {

                                // calc passed time
                                final long finalTimePassed = System.currentTimeMillis() - recordStart;

                                // check when the tests has finished, sleep for 1000 msc to ensure that the ui thread will have enough time to update the timer
                                if ((finalTimePassed >= ((m_timeToRecord*2)+1000)) || Thread.currentThread().isInterrupted()) {
                                    return;
                                }

                                try {
                                    Thread.sleep(1000);

                                } catch (InterruptedException ie) {
                                    Logger.e("[EarphonesNew] (m_HeadsetDetector) UiThread Exception: " + ie);
                                    // cleanUp interrupts this thread once a result was reported;
                                    // only an interrupt before that cancels the test, as CANCELED
                                    // rather than ABORTED.
                                    if (!m_bIsOnPauseCalledAfterTestDone) {
                                        bIsTestCanceled = true;
                                        internalOnTestCancel();
                                    }
                                    // The interrupt status is restored after being cleared by the
                                    // catch.
                                    Thread.currentThread().interrupt();
                                    return;
                                }

                                // show the countdown time in the UI thread
                                runOnUiThread(new MCERunnable(mThrowableHandler) {
                                    @Override
                                    public void mce_run() {
                                        // check if the headset was unplugged
                                        if(bIsUserRemovedTheHeadphones)
                                            recordingTimerText.setVisibility(View.GONE);
                                        else {
                                            // The phase is chosen by elapsed time, not by the
                                            // state of testThread. The label can therefore say
                                            // "Playing" while the recording is still being copied
                                            // or written.
                                            if (finalTimePassed < m_timeToRecord) {
                                                // The integer division truncates. At 2500 ms elapsed
                                                // with the 10000 ms default this shows 7.
                                                recordingTimerText.setText(new StringBuilder("Recording: ").append((m_timeToRecord - finalTimePassed) / 1000).toString());
                                            } else if (finalTimePassed < (m_timeToRecord * 2)) {
                                                // The countdown runs from 10 down to 1 during the
                                                // playback half. At 12500 ms, (10000-12500)/-1000 =
                                                // 2 (truncated), plus 1, shows 8.
                                                recordingTimerText.setText(new StringBuilder("Playing: ").append(((m_timeToRecord - finalTimePassed) / -1000) + 1).toString());
                                                // The tick runs once per second, so the flag makes
                                                // the playback image and instruction change happen
                                                // only once. Each changeSVGAndInstructions call
                                                // consumes the next instruction index.
                                                if (!bIgnoreMultipleCalls) {
                                                    bIgnoreMultipleCalls = true;
                                                    changeSVGAndInstructions(earphonesImage, "HW_Audio_Earphones_Play.svg");
                                                }
                                            } else {
                                                // This guards the final phase in the same way, so
                                                // the disconnect image and its instruction are
                                                // applied once rather than on every remaining tick.
                                                if (!bIgnoreMultipleCalls2) {
                                                    bIgnoreMultipleCalls2 = true;
                                                    recordingTimerText.setVisibility(View.GONE);
                                                    changeSVGAndInstructions(earphonesImage, "HW_Audio_Earphones_Disconnect.svg");
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }, 0, TimeUnit.SECONDS);

                    // start record and playing
                    handleSoundRecordAndPlay();
                }
            }
            else if (bIsHeadsetPlugged && !bIsHeadsetSupportsMic) {
                // don't support microphone
                Logger.e("[EarphonesNew] (m_HeadsetDetector) This accessory doesn't supports microphone! Intent info:");

                Bundle b = intent.getExtras();
                if(b != null){
                    for(String key : b.keySet()){
                        Logger.e("[EarphonesNew] (m_HeadsetDetector) " +key + " : " +  (b.get(key) != null? b.get(key) : "NULL"));
                    }

                }

            }
            else {
                // check if the user removed the headphones
                if(isRecordingStarted){
                    // This is read by playSound, by its copy loop and by the UI timer so that
                    // playback and the countdown stop after an unplug. It is set before the thread
                    // is interrupted.
                    bIsUserRemovedTheHeadphones = true;
                    try{

                        // stop the record and play thread
                        if(testThread != null && testThread.isAlive())
                            testThread.interrupt();

                        // stop track reading the audio samples
                        if(track != null) {
                            track.stop();
                            track.release();
                            track = null;

                            /**
                             * check if user plugged the earphones to charge
                             * only needed if earphones was connected when test started.
                             * show this svg if correct
                             */
                            bIsConnected = isConnected(context);
                            // The charger image is shown only when a charger was attached at
                            // onCreate and is no longer attached now.
                            if(bIsConnectedOnStart && !bIsConnected) {
                                changeSVGAndInstructions(earphonesImage, "batteryconnectac02.svg");
                            }

                        }

                        // stop monitor the headphone
                        unregisterReceiver(m_HeadsetDetector);
                        // Nulling the receiver stops cleanUp from unregistering it a second time,
                        // which would throw IllegalArgumentException.
                        m_HeadsetDetector = null;

                    }
                    catch(Exception e){
                        Logger.e("[EarphonesNew] (m_HeadsetDetector) Exception while try to unregister receiver " + e);
                    }

                    if(bIsConnectedOnStart && !bIsConnected){
                        Logger.e("[EarphonesNew] (m_HeadsetDetector) waiting for device to be connected");

                    }

                    // The pass/fail question is asked only after an unplug that follows a started
                    // recording. An unplug before that point is ignored.
                    alertDialog();
                }
            }
        }
    };

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, so nothing
     * stays registered. Only AC or USB power counts as connected. -1 is used when the extra is
     * absent.
     */
    public boolean isConnected(Context context){
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return  plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }


    public Runnable testTimeoutRunnable = new MCERunnable(mThrowableHandler){
        @Override
        public void mce_run() {
            internalTestDone(false,true);
        }
    };

    private void alertDialog() {

        // The overall test timeout is cancelled here, because the dialog's own alertTimeout takes
        // over from this point.
        if (testMainTimeout != null) {
            testMainTimeout.shutdownNow();
            testMainTimeout = null;
        }

        AlertDialog.Builder builder;

        // below 9.0 (28)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(alertTitle);
        builder.setMessage(alertDescription);
        builder.setPositiveButton(alertPassKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try{
                    internalTestDone(true,false);
                }
                catch(Exception e){
                    Logger.e("[EarphonesNew] Alert Yes button clicked Exception: " + e);
                    dialog.dismiss();
                    bIsTestCanceled = true;
                    internalOnTestCancel();
                }
                dialog.dismiss();
            }
        }).setNegativeButton(alertFailKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try{
                    internalTestDone(false,false);
                }
                catch(Exception e){
                    Logger.e("[EarphonesNew] Alert No button clicked Exception: " + e);
                    bIsTestCanceled = true;
                    dialog.dismiss();
                    internalOnTestCancel();
                }
                dialog.dismiss();
            }
        });

        try{

            AlertDialog alert = builder.create();
            // The dialog cannot be dismissed without an answer. The only ways out are the two
            // buttons or testTimeoutRunnable, which reports FAIL with "Timeout".
            alert.setCancelable(false);
            alert.show();

            // alert timeout thread
            alertTimer = Executors.newSingleThreadScheduledExecutor();
            alertTimer.schedule(testTimeoutRunnable, alertTimeout, TimeUnit.SECONDS);

        }
        catch (Exception e){
            Logger.e("[EarphonesNew] Alert show Exception: " + e);
            bIsTestCanceled = true;
            internalOnTestCancel();
        }

    }

    private void changeSVGAndInstructions(final ImageView imageView, final String fileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.e("[EarphonesNew] (changeSVGAndInstructions) fileName + " + fileName + " imageView + " + imageView);
                    // Every call moves on to the next configured instruction, so the order of the
                    // calls must follow the order of testInstructions01..05. Running past the end
                    // throws, and the catch keeps the previous text.
                    instructions.setText(testInstructions.get(instructionsIterator++));
                    SvgDrawable svg = m_ResourceLoader.GetSVGResourceFromDevice(fileName);
                    imageView.setImageDrawable(svg.getDrawable());
                } catch (Exception e) {
                    Logger.e("[EarphonesNew] (changeSVGAndInstructions) changeSVGImage and Instructions Exception " + e);
                }
            }
        });

    }

    /**
     * This can be reached from several paths: cancel, done, or a dialog button. Each resource is
     * nulled or checked so that repeated calls do little.
     */
    private void cleanUp() {

        // clean pending timers
        if (testMainTimeout != null) {
            testMainTimeout.shutdownNow();
            testMainTimeout = null;
        }

        if (alertTimer != null) {
            alertTimer.shutdownNow();
            alertTimer = null;
        }

        if (timerUiThread != null) {
            timerUiThread.shutdownNow();
            timerUiThread = null;
        }

        // release the AudioTrack object
        if (track != null) {
            try {
                // free resources
                track.stop();
                track.flush();
                track.release();
                track = null;

            } catch (Exception e) {
                Logger.e("[EarphonesNew] Exception when trying to release track " + e);
            }
        }

        // if we use different volume restore original volume value
        if (volumeIncrease) {
            try {
                // originalVolume is a raw stream index, so it is set back as it is.
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

            } catch (Exception e) {
                Logger.e("[EarphonesNew] Exception when trying to change volume to the default " + e);
            }
        }

        // stop monitor headphones
        try {
            if(m_HeadsetDetector != null)
                unregisterReceiver(m_HeadsetDetector);

        } catch (IllegalArgumentException e) {
            Logger.e("[EarphonesNew] Exception when trying to unregister receiver " + e);
        }

        if(testThread != null && testThread.isAlive()) {
            try{
                testThread.interrupt();
                testThread  = null;

            } catch (Exception e){
                Logger.e("[EarphonesNew] Exception when trying to interrupt thread " + e);
            }
        }
    }

    private void handleSoundRecordAndPlay() {

        testThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Recording blocks for nTimeLength ms on this thread, then the same samples are
                // played. An unplug interrupts nothing inside recordSound, but playSound checks
                // bIsUserRemovedTheHeadphones.
                playSound(recordSound(m_timeToRecord));
            }
        });


        // raise the priority of the current thread and of the record and play thread
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        testThread.setPriority(Thread.MAX_PRIORITY);
        testThread.start();
    }

    private boolean hasMicrophonePermission() {
        return PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void initTestTexts(JSONObject jsonSetting) {
        try {
            header.setText(jsonSetting.getString("testTitle"));

        } catch (Exception e) {
            Logger.e("[EarphonesNew] failed to get testTitle setting default " + e);

            header.setText(getString(R.string.Earphones3_test_header));
        }

        // set test instructions
        try {
            // Uses up index 0. The first changeSVGAndInstructions call then shows index 1. If no
            // instructions were configured, the default string resource is shown.
            instructions.setText(testInstructions.get(instructionsIterator++));

        } catch (Exception e) {
            Logger.e("[EarphonesNew] failed to get testInstructions setting default " + e);
            instructions.setText(getString(R.string.Earphones3_test_instructions));
        }
    }

    private boolean isHeadphonesPlugged() {

        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // check for headphones support only in API level 23 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && am != null) {

            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_ALL);

            for (AudioDeviceInfo device : devices) {

                // check for wired or USB headset
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY) {

                    return true;
                }
            }
        }

        //No headset is plugged
        return false;
    }

    // This method sets the device music volume
    // and logs the original volume value and percent
    public static void setDeviceVolumeByPercent(Context context, int newPercent) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            int originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxLevel = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The percent is a double, so for example 7 of 15 gives 46.67. That is unequal to an
            // integer percent in most cases, so the volume is usually set again.
            double originalPercent = (double) (100 * originalVolume) / (double) (maxLevel);
            int mNewLevel = 0;
            if (originalPercent != newPercent) {
                // The result is truncated. 50% of 15 gives 7.
                mNewLevel = (int) ((double) (newPercent * maxLevel)/ (double)100);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, mNewLevel, 0);
            }
           Logger.e("[EarphonesNew] originalVolume: " + originalVolume  + " originalPercent: " + originalPercent + " maxLevel: " + maxLevel +
                    " mNewLevel: " + ((originalPercent != newPercent)? mNewLevel : "Not Set"));

        }
    }

    // TestLibraryActivity

    @Override
    public void internalOnTestCancel() {

        m_bIsOnPauseCalledAfterTestDone = true;

       mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg.isEmpty() ? "Test Canceled" : m_cancelMsg));
        cleanUp();
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonSetting) {

        // set default parameters
        InitTestDefaultParams();

        // Override the default values if there are ones inside the input setting
        OverrideTestDefaultParams(jsonSetting);

        // check record microphone permission
        if (!hasMicrophonePermission()) {
            // The cancel message is set before the call so the reason is "Missing Permission"
            // rather than "Test Canceled".
            m_cancelMsg = "Missing Permission";
            internalOnTestCancel();
            return;
        }

        // Get volume level from setting
        // if not define in setting set 100 (max) as default
        try {
            volumeLevel = jsonSetting.getInt("volumeLevel");

        } catch (JSONException je) {
            // default, use the max volume
            volumeLevel = 100;
        }
        try {
            volumeIncrease = jsonSetting.getBoolean("volumeIncrease");

        } catch (JSONException je) {
            // default, change the volume
            volumeIncrease = true;
        }

        // Get record time from setting
        // if not define in setting set 10 as default
        try {
            m_timeToRecord = jsonSetting.getInt("testParam01");

        } catch (JSONException je) {
            // default, 10 seconds
            m_timeToRecord = 10;
        }

        // Converts the configured seconds to milliseconds. The default 10 becomes 10000, so
        // everything after this point reads m_timeToRecord as milliseconds: the record loop limit,
        // the timer phases and the end condition of 2*m_timeToRecord+1000.
        m_timeToRecord *= 1000;

        try {
            alertTimeout = jsonSetting.getInt("alertTimeout");
        } catch (JSONException je) {
            alertTimeout = 15;
        }

        try {
            alertPassKey = jsonSetting.getString("passKey");
        } catch (JSONException je) {
            alertPassKey = "Yes";
        }

        try {
            alertFailKey = jsonSetting.getString("failKey");
        } catch (JSONException je) {
            alertFailKey = "No";
        }

        try {
            alertTitle = jsonSetting.getString("askTitle");
        } catch (JSONException je) {
            alertTitle = getString(R.string.earphones2_test_askHeader);
        }

        try {
            alertDescription = jsonSetting.getString("askDescription");
        } catch (JSONException je) {
            alertDescription = getString(R.string.earphones_test_description);
        }

        testInstructions = new ArrayList<>();
        int i=0;
        // Reads testInstructions01 to testInstructions05 in order and stops at the first missing
        // key, so a gap drops every later entry.
        while(++i < 6) {
            try {
                testInstructions.add((jsonSetting.getString("testInstructions0"+i)).replaceAll("<br/>","\n"));
            } catch (JSONException je) {
                Logger.e("[EarphonesNew] failed to get test instructions index: " + i + " Exception: " + je);
                break;
            }
        }

        // set test parameters in the test window
        initTestTexts(jsonSetting);


        // get the original volume value
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // set the volume level from the setting
            if(volumeIncrease) {
                // The volume is recorded before changing it, so cleanUp can restore it later.
                originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                setDeviceVolumeByPercent(this, volumeLevel);
            }
        }

        timerUiThread = Executors.newSingleThreadScheduledExecutor();
        // register to the headset plug/unplug events
        registerReceiver(m_HeadsetDetector, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));

        // customize the onPause event - stop the test when the back key is pressed
        m_bBlockOnPauseBackKeyPressed = true;

        // Start timeout timer, last: a timeout of 0 ends the test at once, and its cleanUp must
        // find the volume, the receiver and the UI timer it undoes already set up.
        testMainTimeout = Executors.newSingleThreadScheduledExecutor();
        try{
            // The "timeout" setting is in seconds. 45 s is used when it is missing or not an int.
            testMainTimeout.schedule(testTimeoutRunnable, jsonSetting.getInt("timeout"), TimeUnit.SECONDS);

        } catch (Exception e){
            // if we cannot read timeout from setting set to default
            testMainTimeout.schedule(testTimeoutRunnable, 45, TimeUnit.SECONDS);
        }
    }

    @Override
    public void internalTestDone(boolean result, boolean bFailTimeout) {

        m_bIsOnPauseCalledAfterTestDone = true;
        Logger.e("[EarphonesNew] internalTestDone");
        if (result) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason("Test Success"));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(bFailTimeout ? "Timeout" : (m_cancelMsg.isEmpty() ? "Test Failed" : m_cancelMsg)));
        }

        cleanUp();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        // Get the test elements
        header = findViewById(R.id.generic_text_header);

        // Get header font
        Typeface typefaceHeaderRegular = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(typefaceHeaderRegular);

        instructions = findViewById(R.id.generic_text_instructions);
        ImageView EarphoneIcon = findViewById(R.id.generic_icon); //get Audio record icon
        earphonesImage = findViewById(R.id.generic_image_full); //get the main test image
        recordingTimerText = findViewById(R.id.generic_countdown_timer);
        recordingTimerText.setPadding(0,0,0,70);
        recordingTimerText.setTextColor(Color.BLACK);
        recordingTimerText.setVisibility(View.VISIBLE);

        /**
         * check if the device is plugged to charge before test
         */
        bIsConnectedOnStart = isConnected(this);
        Logger.log("[EarphonesNew]  bIsConnected + " +bIsConnected);

        try{
            SvgDrawable svg = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            EarphoneIcon.setImageDrawable(svg.getDrawable());
        }catch (Exception e) {
            Logger.log("[EarphonesNew] (onCreate) Exception try to get icon audio " + e);
        }

        try {
            SvgDrawable svg = m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Connect.svg"); //get image accordingly
            earphonesImage.setImageDrawable(svg.getDrawable());
        }catch (Exception e) {
            Logger.log("[EarphonesNew] (onCreate) Exception try to get earphone image " + e);
        }

        // turn off hardware acceleration for the SVG images
        EarphoneIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        earphonesImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mDiagnosticsProxy.ready();
    }

    public void playSound(Vector<Short> buffer) {

        Logger.e("[EarphonesNew] (playSound) playSound shouldPlaySound: " + !bIsUserRemovedTheHeadphones);
        if (!bIsUserRemovedTheHeadphones) {

            try {
                if (track != null) {
                    track.flush();
                    track.release();
                    track = null;
                }
                // sample rate = 8000, buffer size in bytes (2 bytes per sample)
                track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 4, AudioFormat.ENCODING_PCM_16BIT, 2 * buffer.size(), AudioTrack.MODE_STREAM);

                short[] outputBuffer = new short[buffer.size()];

                // An unplug during the copy leaves the rest of the array as zeros, which write
                // still plays as silence.
                for (int i = 0; i < buffer.size(); i++) {
                    // user disconnected the earphones
                    if (bIsUserRemovedTheHeadphones)
                        break;

                    outputBuffer[i] = buffer.get(i).shortValue();
                }

                track.play();
                // In MODE_STREAM, play must come before write. The buffer is sized for the whole
                // clip, so write returns once it is queued.
                track.write(outputBuffer, 0, outputBuffer.length);
            } catch (Exception e) {
                Logger.e("[EarphonesNew] playSound Exception: " + e);

                bIsTestCanceled = true;
                internalOnTestCancel();
            }
        }
    }

    public Vector<Short> recordSound(int nTimeLength) {

        Logger.e("[EarphonesNew] recordSound");
        Vector<Short> samples = new Vector<Short>();
        AudioRecord recorder = null;
        try {
            // set the frequency
            int mFrequency = 8000;

            // audio source 5
            int recordSource = MediaRecorder.AudioSource.CAMCORDER;

            // set number of channels
            int mChannelCount = AudioFormat.CHANNEL_IN_MONO;

            // set 16 bit audio encoding at a rate of 8000Hz i.e 8000 samples per second
            int mAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            int mMinBufSize = AudioRecord.getMinBufferSize(mFrequency, mChannelCount, mAudioEncoding);

            // ten times the minimal buffer size
            int mDeltaBufferSize = mMinBufSize * 10;

            try {
                recorder = new AudioRecord(recordSource, mFrequency, mChannelCount, mAudioEncoding, mDeltaBufferSize);

            }catch(Exception e2 ){

                Logger.e("[EarphonesNew] recordSound Exception: " + e2);
                // no_mic
                bIsTestCanceled = true;
                internalOnTestCancel();
                return samples;
            }
            long recordStart = System.currentTimeMillis();
            // start recording frames to a list until nSeconds reached
            recorder.startRecording();

            int read = 0;
            // stop on timeout or after a read error
            while (System.currentTimeMillis() - recordStart < nTimeLength
                    && read != AudioRecord.ERROR_BAD_VALUE
                    && read != AudioRecord.ERROR_INVALID_OPERATION) {
                short[] sData = new short[32];
                read = recorder.read(sData, 0, sData.length);

                // add task of the frames read
                for (short f : sData) {
                    samples.add(f);
                }
            }

        } catch (Exception e) {
            Logger.e("[EarphonesNew] recordSound Exception: " + e);

            bIsTestCanceled = true;
            internalOnTestCancel();

        } finally {
            // The recorder is released on every path, including after a cancellation, and stopped
            // when it was initialized.
            if (recorder != null) {
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    recorder.stop();
                recorder.release();
            }
        }

        return samples;
    }

}
