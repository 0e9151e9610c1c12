package de.melverel.xtransfer.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;

/**
 * Before Android 10: asks the user to make the package in "defaultSmsApplication" the default SMS
 * app, and returns the user's answer as this activity's result.
 */
public class SetDefaultMessageAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getIntent().getStringExtra("defaultSmsApplication"));
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode);
        finish();
    }
}
