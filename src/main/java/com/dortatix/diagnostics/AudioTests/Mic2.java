package com.dortatix.diagnostics.AudioTests;

import android.os.Bundle;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SecondScreen;

/**
 * The microphone test's second screen, shown while AudioRecorder plays the recording back; the
 * question is asked on top of it. Closing it sends "cancelSecondPage".
 */
public class Mic2 extends SecondScreen {
    public static boolean bHomeButtonPressed;
    public static Mic2 instance;

    public Mic2() {
        super("cancelSecondPage", R.string.microphone_test_header, R.string.microphone2_test_instructions, "iconaudio.svg", "audioloudSpeaker.svg");
    }

    public static void CloseMic2() {
        if (instance != null) instance.finish();
        instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        bHomeButtonPressed = false;
        MicrophoneTest.secondCtx = this;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        bHomeButtonPressed = true;
    }
}
