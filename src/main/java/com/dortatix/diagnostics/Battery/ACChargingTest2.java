package com.dortatix.diagnostics.Battery;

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
 * The AC charging test's second screen, shown once the charger is plugged in: it asks the user to
 * unplug it. Closing it (Back, Skip or Abort) sends "cancelSecondPageAC", which ends the test.
 */
public class ACChargingTest2 extends Activity {
    public static ACChargingTest2 instance;

    public static void CloseACChargingTest2() {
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
        ((TextView) findViewById(R.id.generic_text_header)).setText(header != null ? header : getString(R.string.ac_charger_test2_header));
        ((TextView) findViewById(R.id.generic_text_instructions)).setText(instructions != null ? instructions : getString(R.string.ac_charger_test2_instructions));
        try {
            ImageView icon = (ImageView) findViewById(R.id.generic_icon);
            ImageView image = (ImageView) findViewById(R.id.generic_image_full);
            icon.setImageDrawable(TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").getDrawable());
            image.setImageDrawable(TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("batteryconnectac02.svg").getDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Logger.error("[ACChargingTest2] (onCreate) Exception: " + e);
        }
        if (!intent.getBooleanExtra("showBottomToolbar", false)) {
            findViewById(R.id.layout_skip).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.btn_diagnostics_skip).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_diagnostics_abort).setOnClickListener(v -> onBackPressed());
        instance = this;
    }

    @Override
    public void onBackPressed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cancelSecondPageAC"));
        CloseACChargingTest2();
    }
}
