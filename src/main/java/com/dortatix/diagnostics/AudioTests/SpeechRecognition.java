/*
 * Runs a speech recognition check in which the user must say a configured pass word.
 * internalOnTestStart reads the JSON config, then calls checkDeviceSupport and cancels if the
 * device fails it. Otherwise it starts a timeout on a static single-thread executor, builds the
 * instruction text and calls InitTest. InitTest creates a SpeechRecognizerManager whose callbacks
 * compare each recognized phrase with passKey. A match, the timeout, a fatal recognizer error or a
 * pause ends the run through internalTestDone or internalOnTestCancel; both check and set
 * isTestDone so that only the first outcome is sent to mDiagnosticsProxy, then call cleanup and
 * finish.
 */
package com.dortatix.diagnostics.AudioTests;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.AudioTests.AudioUtils.SpeechRecognizerManager;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import androidx.core.content.ContextCompat;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SpeechRecognition extends TestLibraryActivity  {
    /**
     * Config key whose string value becomes passKey.
     */
    public static final String passKeyWord = "passKey";
    /**
     * Word the user must say; internalOnTestStart sets it before InitTest, to "hello" when the
     * config lacks passKeyWord, so the result callback compares against a set value.
     */
    public String passKey = null;
    public TextView testInstructions;
    public TextView header;
    public SpeechRecognizerManager mSpeechManager;
    /**
     * Cleared when a support check or a fatal recognizer error cancels the run; InitTest then does
     * nothing and internalOnTestCancel reports CANCELED instead of ABORTED.
     */
    public boolean isDeviceSupported = true;
    public String mNoMatchingResultStr;
    /**
     * Set by the first of internalTestDone or internalOnTestCancel; later calls, such as a second
     * delayed pass or a timeout after a pass, return without reporting again.
     */
    public boolean isTestDone = false;
    /**
     * Retries left for recoverable recognizer errors; it counts down to 0, then to -1 when the run
     * is cancelled, so that cancel happens once.
     */
    public int numberOfRetry = 5;
    /**
     * Static, so all instances of this activity share it; cleanup shuts it down but leaves the
     * reference in place.
     */
    public static ScheduledExecutorService timer;
    public final int TEST_TIMEOUT_SECONDS = 15;
    /**
     * Scheduled by internalOnTestStart and run on the executor thread, so it moves to the UI
     * thread before ending the run as a failure with reason "Timeout".
     */
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {    //Timeout - test execution time > than test timeout
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    internalTestDone(false, true);
                }
            });
        }
    };

    /**
     * Checks in order for an activity that handles speech recognition intents, the RECORD_AUDIO
     * permission, a connected network, and a microphone with recognition available. The first
     * failed check sets m_cancelMsg, which internalOnTestCancel reports as the reason; true means
     * every check passed.
     */
    private boolean checkDeviceSupport() {

        String reason = null;
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (list.size() == 0) {
            reason = "Not Supported";
        }
        else if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            reason = "Missing Permission";
        }
        else if(!isNetworkAvailable())
        {
            reason = "No Internet Connection";
        }
        else if (!getMicrophoneExists(this) || !SpeechRecognizer.isRecognitionAvailable(this))
        {
            reason = "No Microphone Detected";
        } else
            return true;

        m_cancelMsg = reason;
        return false;
    }

    /**
     * The recognizer is destroyed and nulled in a runnable posted with runOnUiThread, so that step
     * runs on the UI thread whichever thread calls cleanup.
     */
    private void cleanup() {
        if(timer != null)
            timer.shutdownNow();

        runOnUiThread(new Runnable() {
         @Override
         public void run() {
             if (mSpeechManager != null) {
                 mSpeechManager.destroy();
                 mSpeechManager = null;
             }
         }
     });
    }

    /**
     * Any exception from the connectivity lookup is logged and treated as no connection.
     */
    private boolean isNetworkAvailable() {
        boolean connected = false;

        try
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null, otherwise check if we are connected
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
        }
        catch (Exception ex)
        {
            Logger.error("[SpeechRecognition] (isNetworkAvailable) Failed to get Network Connection status " + ex);
        }
        return connected;
    }

    /**
     * Returns the default display size in pixels; onCreate uses its width to size the full image.
     */
    private Point getScreenDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Uppercases only the first character, so "hello" becomes "Hello"; null or empty input is
     * returned unchanged.
     */
    private String capitalizeFirstChar(String str) {
        String res = str;
        if (str != null && str.length() > 0) {

            res = str.substring(0, 1).toUpperCase() + str.substring(1);
        }
        return res;
    }

    /**
     * Replaces mSpeechManager with a new recognizer whose callbacks decide the outcome of the run.
     */
    private void SetSpeechListener() {

        mSpeechManager = new SpeechRecognizerManager(this, new SpeechRecognizerManager.onResultsReady() {
            @Override
            public void onError(int errorCode) {

                // ERROR_NETWORK, ERROR_AUDIO, ERROR_SERVER and ERROR_CLIENT set "Not Supported"
                // and fall through to the permission case, which overwrites the message only for
                // ERROR_INSUFFICIENT_PERMISSIONS; all five then mark the device unsupported and
                // cancel the run.
                switch (errorCode) {
                    case SpeechRecognizer.ERROR_NETWORK:
                    case SpeechRecognizer.ERROR_AUDIO:
                    case SpeechRecognizer.ERROR_SERVER:
                    case SpeechRecognizer.ERROR_CLIENT:
                        m_cancelMsg = "Not Supported";
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        Logger.log("[SpeechRecognition] (onError) missing permission");
                        if(errorCode == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                            m_cancelMsg = "Missing Permission";
                        isDeviceSupported = false;
                        internalOnTestCancel();
                        break;

                    // A network timeout also cancels the run as unsupported, with its own reason.
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        m_cancelMsg = "No Internet Connection";
                        isDeviceSupported = false;
                        internalOnTestCancel();
                        break;

                    // Any other error, such as no match, restarts listening after 100 ms. With
                    // numberOfRetry at 5, five such errors restart the recognizer and the sixth
                    // cancels the run as ABORTED. If the recognizer has been destroyed while
                    // retries remain, nothing happens.
                    default:
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                //try again (dont try if failed because of lac of permission)
                                if(numberOfRetry > 0 && mSpeechManager != null) {
                                    mSpeechManager.listenAgain();
                                    numberOfRetry--;
                                }
                                else if(numberOfRetry == 0){
                                    numberOfRetry--;
                                    internalOnTestCancel();
                                }
                            }
                        }, 100);
                        break;
                }
            }

            @Override
            public void onResults(ArrayList<String> listPossibleWords) {

                // Null or empty results skip to the no-match message at the end.
                if(listPossibleWords != null && listPossibleWords.size() > 0) {
                    // A single result is shown in large text whether or not it matches.
                    if(listPossibleWords.size() == 1)
                    {
                        setInstructionsTextAndSize(listPossibleWords.get(0), 40);
                        // On a match the recognizer is destroyed and nulled before the delay, so a
                        // pause within that second finds it null and does not cancel; the word
                        // stays on screen for 1000 ms before the pass is reported.
                        if(passKey.equalsIgnoreCase(listPossibleWords.get(0))) {
                            mSpeechManager.destroy();
                            mSpeechManager = null;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    internalTestDone(true, false);
                                }
                            }, 1000);
                            return;
                        }
                    }
                    else {

                        // With several candidates, each case-insensitive match is shown and
                        // schedules a pass while the recognizer keeps running; isTestDone stops
                        // repeated passes from reporting twice. This branch returns even when
                        // nothing matches, so the no-match message appears only after a single
                        // non-matching result.
                        for (String word : listPossibleWords) {
                            //default ignore case for comparison
                            if(passKey.equalsIgnoreCase(word))
                            {
                                setInstructionsTextAndSize(word, 40);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        internalTestDone(true, false);
                                    }
                                }, 1000);
                            }
                        }
                        return;
                    }
                }

                // The no-match message uses size 25, where recognized words use 40.
                setInstructionsTextAndSize(mNoMatchingResultStr, 25);
            }
        });
    }

    /**
     * Does nothing when the instructions view is absent; the text passes through
     * capitalizeFirstChar.
     */
    private void setInstructionsTextAndSize(String text, int size) {

        if(testInstructions != null) {
            testInstructions.setTextSize(size);
            testInstructions.setText(capitalizeFirstChar(text));
        }
    }

    public boolean getMicrophoneExists (Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Shows the instructions as a long toast and starts recognition unless a recognizer is already
     * listening; an idle one is destroyed and replaced. Skipped entirely once the device is marked
     * unsupported.
     */
    public void InitTest(String userInstruction) {

        if(isDeviceSupported) {
            Toast.makeText(getApplicationContext(), userInstruction, Toast.LENGTH_LONG).show();
            if (mSpeechManager != null) {
                if (!mSpeechManager.isListening()) {
                    mSpeechManager.destroy();
                }
                else
                    return;
            }
            SetSpeechListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        testInstructions = (TextView) findViewById(R.id.generic_text_instructions);
        testInstructions.setTextSize(40);
        header = (TextView) findViewById(R.id.generic_text_header);

        //set Font
        Typeface mTypeFace = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(mTypeFace);

        ImageView centerImg = (ImageView) findViewById(R.id.generic_icon);
        ImageView fullImg = (ImageView) findViewById(R.id.generic_image_full);

        try {
            // Sizes the full image as a square 60% of the screen width, for example 648 by 648
            // pixels on a 1080-pixel-wide display. Any failure while loading the images is logged
            // and the layout is kept as it is.
            float noiseImgWidth = (float) (0.6 * getScreenDimensions().x);
            ViewGroup.LayoutParams layoutParams = fullImg.getLayoutParams();
            layoutParams.height = (int) noiseImgWidth;
            layoutParams.width = (int) noiseImgWidth;
            fullImg.setLayoutParams(layoutParams);

            SvgDrawable svg = m_ResourceLoader.GetSVGResourceFromDevice("icon_reacord_sound.svg");
            SvgDrawable fsvg = m_ResourceLoader.GetSVGResourceFromDevice("icon_reacord_sound.svg");
            centerImg.setImageDrawable(svg.createDrawable());
            fullImg.setImageDrawable(fsvg.createDrawable());

            centerImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            fullImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            Logger.error("[SpeechRecognition] (onCreate) Exception while try to initial layout views " + e.getClass());
        }

        // Signals readiness even if the images failed to load.
        mDiagnosticsProxy.ready();
    }

    /**
     * Pausing while a recognizer exists cancels the run. After a single-result pass the recognizer
     * is already null, so the pending pass is not replaced by a cancel.
     */
    @Override
    public void internalOnPause() {

        if (mSpeechManager != null) {
            mSpeechManager.destroy();
            mSpeechManager = null;

            //We call to internalOnTestCancel() in order to finish the test
            internalOnTestCancel();
        }
    }

    @Override
    public void internalOnTestStart(JSONObject config)   {

        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;

        InitTestDefaultParams();
        OverrideTestDefaultParams(config);

        // An unsupported device cancels before the timer is created or passKey is read.
        if(!checkDeviceSupport())
        {
            isDeviceSupported = false;
            internalOnTestCancel();
            return;
        }

        // The timeout is the config "timeout" in seconds; a missing or non-integer value falls
        // back to TEST_TIMEOUT_SECONDS.
        timer = Executors.newSingleThreadScheduledExecutor();
        try
        {
            int testTimeout = config.getInt("timeout");
            timer.schedule(testTimer, testTimeout, TimeUnit.SECONDS);
        }
        catch (Exception ex)
        {
            timer.schedule(testTimer, TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            Logger.error("[SpeechRecognition] (internalOnTestStart) Failed to schedule timer " + ex);
        }

        try {
            passKey = config.getString(passKeyWord);

        } catch (Exception e) {
            passKey = "hello";
            Logger.error("[SpeechRecognition] (internalOnTestStart) Failed to get passKey " + e);
        }

        String userInstructionStr;

        try {
            userInstructionStr = config.getString("userInstructions");

        }

        catch (Exception e) {
            userInstructionStr = getString(R.string.speech_recognition_user_instructions);
        } //Do nothing - Leave UI intact and if invalid use default

        // User instructions are not contain passKey so we will append it to user text.
        if(!userInstructionStr.toLowerCase().contains(passKey.toLowerCase()))
        {
            // When the instructions lack the pass word (ignoring case), the word is appended in
            // quotes, capitalized, directly after the existing text; for example the default key
            // adds "Hello" in quotes.
            userInstructionStr +=  "\"";
            userInstructionStr += capitalizeFirstChar(passKey);
            userInstructionStr +=  "\"";
        }


        testInstructions.setText(userInstructionStr);

        // A missing noMatchingResultStr or testTitle falls back to a string resource.
        try {
            mNoMatchingResultStr = config.getString("noMatchingResultStr");

        } catch (Exception e) {
            mNoMatchingResultStr = getString(R.string.speech_recognition_no_matching_result);
        } //Do nothing - Leave UI intact and if invalid use default

        try {
            header.setText(config.getString("testTitle"));

        } catch (Exception e) {
            header.setText(getString(R.string.speech_recognition_test_title));
        } //Do nothing - Leave UI intact and if invalid use default

        // Runs last, after passKey and mNoMatchingResultStr are set, because the recognizer
        // callbacks read both.
        InitTest(userInstructionStr);
    }

    /**
     * An unsupported device is reported as CANCELED; any other cancel, such as exhausted retries
     * or a pause, is ABORTED. Both use m_cancelMsg as the reason.
     */
    @Override
    public void internalOnTestCancel()  {

        if(!isTestDone) {
            isTestDone = true;
            cleanup();

            if (!isDeviceSupported) {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.CANCELED)
                        .reason(m_cancelMsg));

            }
            else{
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.ABORTED)
                        .reason(m_cancelMsg));
            }

            finish();
        }
    }

    /**
     * A pass reports "Test Success"; a failure reports "Timeout" when isTimeout is set, otherwise
     * "Test Failed".
     */
    @Override
    public void internalTestDone(boolean isPass, boolean isTimeout) {

        if(!isTestDone) {
            isTestDone = true;
            cleanup();

            if (isPass) {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.PASS)
                        .reason("Test Success"));

            } else {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.FAIL)
                        .reason(isTimeout ? "Timeout" : "Test Failed"));
            }

            finish();
        }
    }


}
