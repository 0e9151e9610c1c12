package com.dortatix.diagnostics.Battery;

import android.os.Bundle;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SecondScreen;

/**
 * The AC charging test's second screen, shown once the charger is plugged in: it asks the user to
 * unplug it. Closing it sends "cancelSecondPageAC".
 */
public class ACChargingTest2 extends SecondScreen {
    public static ACChargingTest2 instance;

    public ACChargingTest2() {
        super("cancelSecondPageAC", R.string.ac_charger_test2_header, R.string.ac_charger_test2_instructions, "iconbattery.svg", "batteryconnectac02.svg");
    }

    public static void CloseACChargingTest2() {
        if (instance != null) instance.finish();
        instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
