package com.dortatix.diagnostics.AudioTests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;

import app.common.util.log.Logger;

/**
 * The microphone test's second screen, shown while AudioRecorder plays the recording back; the
 * question is asked on top of it. Closing it (Back, Skip or Abort) sends "cancelSecondPage", which
 * ends the test.
 */
public class Mic2 extends Activity {
    public static boolean bHomeButtonPressed;
    public static Mic2 instance;

    public static void CloseMic2() {
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        TestLibraryActivity.setOrientation(this);
        Intent intent = getIntent();
        String header = intent.getStringExtra("header");
        String instructions = intent.getStringExtra("instructions");
        ((TextView) findViewById(R.id.generic_text_header)).setText(header != null ? header : getString(R.string.microphone_test_header));
        ((TextView) findViewById(R.id.generic_text_instructions)).setText(instructions != null ? instructions : getString(R.string.microphone2_test_instructions));
        try {
            ImageView icon = (ImageView) findViewById(R.id.generic_icon);
            ImageView image = (ImageView) findViewById(R.id.generic_image_full);
            icon.setImageDrawable(TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg").getDrawable());
            image.setImageDrawable(TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("audioloudSpeaker.svg").getDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Logger.error("[Mic2] (onCreate) Exception: " + e);
        }
        if (!intent.getBooleanExtra("showBottomToolbar", false)) {
            findViewById(R.id.layout_skip).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.btn_diagnostics_skip).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_diagnostics_abort).setOnClickListener(v -> onBackPressed());
        instance = this;
        bHomeButtonPressed = false;
        MicrophoneTest.secondCtx = this;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        bHomeButtonPressed = true;
    }

    @Override
    public void onBackPressed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cancelSecondPage"));
        CloseMic2();
    }
}
