package com.dortatix.diagnostics.AudioTests.AudioUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.common.util.log.Logger;

import java.util.ArrayList;

/**
 * Wraps SpeechRecognizer. Listening starts at construction and restarts after each result, so
 * recognition keeps looping until destroy is called.
 */
public class SpeechRecognizerManager {

    //----- Member variables ----
    public SpeechRecognizer mSpeechRecognizer;
    public Intent mSpeechRecognizerIntent;
    public boolean mIsListening;
    public boolean mMute = true;
    public onResultsReady mListener;

    /*
        An interface to connect the RecognitionListener with the class that will display the results data.
     */
    public interface onResultsReady {
        public void onResults(ArrayList<String> results);
        public void onError(int errorCode);
    }


    //---- Constructor ----
    public SpeechRecognizerManager(Context context, onResultsReady listener) {
        // ---- Save connector to Listener interface ----
        try {
            mListener = listener;
        } catch (final ClassCastException e) {
            Logger.info("[SpeechRecognizerManager] Exception: " + e, new Object[]{});
        }

        // ---- Initialization of SpeechRecognizer ----
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        //---- Language settings ----
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Only the best match is requested, so the results list handed to the listener normally
        // holds one string.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en_US");
        // US English is requested for the model, the preference and the only-preference option.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, "en_US");


        // If the manager is constructed off the main thread, this does nothing and listening never
        // begins.
        startListening();
    }


    //---- Internal classes ----
    /*
        Receives the callbacks of the speech recognition service.
     */
    public class SpeechRecognitionListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public synchronized void onError(int errorCode) {
            // An error does not restart listening; only onResults continues the loop.
            mListener.onError(errorCode);
            Logger.error("error = " + errorCode, new Object[]{});
        }

        @Override
        public void onEvent(int arg0, Bundle arg1) {

        }

        @Override
        public void onPartialResults(Bundle arg0) {

        }

        @Override
        public void onReadyForSpeech(Bundle arg0) {

        }

        /**
         * Passes the list of results to the listener and activates the service again (listenAgain).
         *
         * @param results the recognition results bundle
         */
        @Override
        public void onResults(Bundle results) {
            if (results != null && mListener != null) {
                mListener.onResults(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
            }
            // Restarts even when the bundle is null or no listener is set.
            listenAgain();
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }
    }

    /**
     * Activating the speech recognition service.
     * The mListening flag initially ensures that the service is not already activated.
     * The service is only activated when called from the main thread.
     */
    private void startListening() {
        // The flag stops a second session from starting while one is active.
        if (!mIsListening && checkIsCalledFromMainThread()) {
            mIsListening = true;
            mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
        }
    }

    /**
     * The function checks If the class called from the main thread or not.
     */
    public static boolean checkIsCalledFromMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The service is stops, destroyed and normalized.
     */
    public void destroy() {
        Logger.info("[SpeechRecognizerManager] (destroy) checkIsCalledFromMainThread " + checkIsCalledFromMainThread(), new Object[]{});
        // The flag is cleared even off the main thread. In that case the recognizer is kept, and
        // listenAgain no longer restarts it because the flag is false.
        mIsListening = false;
        if (mSpeechRecognizer != null && checkIsCalledFromMainThread()) {
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

    /**
     * Tells the developer if mute mode is on.
     */
    public boolean isInMuteMode() {
        return mMute;
    }

    /**
     * Tells the developer if the speech recognition service operates.
     */
    public boolean isListening() {
        return mIsListening;
    }

    /**
     * The function finds out if the service of speech recognition in the mobile phone works.
     */
    public boolean isSpeechRecognizerAvailable(Context mContext) {
        return SpeechRecognizer.isRecognitionAvailable(mContext);
    }

    /**
     * De activating the service and activating the service again.
     * Creating a loop.
     */
    public void listenAgain() {
        if (mIsListening && checkIsCalledFromMainThread()) {
            // Cleared first so that startListening passes its own guard and starts a new session.
            mIsListening = false;
            mSpeechRecognizer.cancel();
            startListening();
        }
    }

    /**
     * Sets the mute flag.
     */
    public void mute(boolean state) {
        mMute = state;
    }


}
