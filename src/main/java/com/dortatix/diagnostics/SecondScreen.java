package com.dortatix.diagnostics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.util.log.Logger;

/**
 * A test's second screen (Mic2, ACChargingTest2), which the test starts with the extras header,
 * instructions and showBottomToolbar while it goes on. Closing it (Back, Skip or Abort) sends the
 * test's local cancel broadcast, which ends the test.
 */
public abstract class SecondScreen extends Activity {
    private final String cancelAction;
    private final int defaultHeader;
    private final int defaultInstructions;
    private final String icon;
    private final String image;

    protected SecondScreen(String cancelAction, int defaultHeader, int defaultInstructions, String icon, String image) {
        this.cancelAction = cancelAction;
        this.defaultHeader = defaultHeader;
        this.defaultInstructions = defaultInstructions;
        this.icon = icon;
        this.image = image;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        TestLibraryActivity.setOrientation(this);
        Intent intent = getIntent();
        String header = intent.getStringExtra("header");
        String instructions = intent.getStringExtra("instructions");
        ((TextView) findViewById(R.id.generic_text_header)).setText(header != null ? header : getString(defaultHeader));
        ((TextView) findViewById(R.id.generic_text_instructions)).setText(instructions != null ? instructions : getString(defaultInstructions));
        try {
            for (int id : new int[]{R.id.generic_icon, R.id.generic_image_full}) {
                ImageView view = (ImageView) findViewById(id);
                view.setImageDrawable(TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice(id == R.id.generic_icon ? icon : image).getDrawable());
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            Logger.error("[" + getClass().getSimpleName() + "] (onCreate) Exception: " + e);
        }
        if (!intent.getBooleanExtra("showBottomToolbar", false)) {
            findViewById(R.id.layout_skip).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.btn_diagnostics_skip).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_diagnostics_abort).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(cancelAction));
        finish();
    }
}
