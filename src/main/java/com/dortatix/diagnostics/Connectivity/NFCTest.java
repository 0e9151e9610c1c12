/*
 * Runs an interactive NFC test that passes when a tag is read while this screen is in front.
 * onCreate builds the layout, checks the NFC permission and records whether an adapter exists
 * before it signals ready. internalOnTestStart then reads texts and the timeout, makes sure NFC is
 * on, enables foreground dispatch and starts one timeout timer. If NFC is off and the reflective
 * adapter call cannot switch it on, a dialog sends the user to NFC settings, and onActivityResult
 * resumes the test once NFC is on. A discovered tag in onNewIntent reports PASS and the timer
 * reports FAIL. Every done or cancel path runs cleanup, which stops the timer, dismisses the
 * dialog and asks to switch NFC off.
 */
package com.dortatix.diagnostics.Connectivity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import androidx.core.content.ContextCompat;
import app.common.util.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCTest extends TestLibraryActivity{

    public AlertDialog alert;
    public TextView header;
    public TextView mTextStatus;

    public NfcAdapter  mNfcAdapter = null;
    public NfcManager mNfcManager;
    /**
     * Set in checkNFCPermission from checkNFCFunctionality. It stays false when the permission
     * check fails, and then internalOnTestStart cancels with "Hardware isn't available".
     */
    public boolean isHardwareAvailable = false;
    /**
     * This flag, permissionNotGranted and isHardwareAvailable decide between CANCELED and ABORTED
     * in internalOnTestCancel.
     */
    public boolean isCanceledByUser = false;
    public boolean permissionNotGranted = false;

    public String alertTitle = "", alertMessage = "";
    public int JSONTimeoutValue;
    /**
     * Static, and replaced by each call to initTestTimer. cleanup shuts down whichever executor it
     * holds last.
     */
    public static ScheduledExecutorService testTimer;

    public IntentFilter[] nfcIntentFilter;
    /**
     * Request code matched in onActivityResult to recognise the return from NFC settings.
     */
    public static int REQUEST_CODE_FOR_ENABLE_NFC_TOGGLE = 1234;
    public PendingIntent pendingIntent;

    /**
     * Tries to switch NFC on or off by calling the adapter's own enable or disable method through
     * reflection, and only when WRITE_SECURE_SETTINGS is granted. The returned Boolean is taken as
     * the outcome. With no adapter it returns false at once. Any other failure, a missing
     * permission included, shows the settings dialog and returns false.
     */
    private boolean changeNFCStatus(Context context, boolean status) {
        mNfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        mNfcAdapter = null;

        if (null != mNfcManager) {
            mNfcAdapter = mNfcManager.getDefaultAdapter();
        }

        // The adapter from this context lookup replaces the one from the manager, so only this
        // adapter decides the null check below.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if (null == mNfcAdapter) {
            return false;
        }

        Logger.log("[NFCTest] (changeNFCStatus) Setting NFC enabled state to: " + status);
        boolean success = false;

        if(hasWriteSecureSettingsPermission()){
            try {
                Class<?> adapterClass = Class
                        .forName(mNfcAdapter.getClass().getName());
                Method method = adapterClass.getDeclaredMethod(status ? "enable" : "disable");
                method.setAccessible(true);
                Object value = method.invoke(mNfcAdapter);
                // The reflective call returns an Object, which is unboxed as the result of enable
                // or disable.
                success = (Boolean) value;
            } catch ( ClassNotFoundException | NoSuchMethodException | IllegalArgumentException
                    | IllegalAccessException | InvocationTargetException  e) {
                Logger.log("[NFCTest] (changeNFCStatus) Failed to enable / disable NFC toggle " + e);
            }
        }

        if (success) {
            Logger.log("[NFCTest] (changeNFCStatus) Successfully changed NFC enabled state to "+ status);
            return true;
        }

        Logger.log("[NFCTest] (changeNFCStatus) Error setting NFC enabled state to "+ status);
        alertDialog();
        return false;
    }

    /**
     * Returns false when there is no adapter or the lookup throws, so callers treat missing
     * hardware the same as NFC being off.
     */
    private boolean checkNFCEnabled(){

        mNfcManager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);

        try {
            NfcAdapter  mNfcAdapter = mNfcManager.getDefaultAdapter();
            if (mNfcAdapter != null)
                return mNfcAdapter.isEnabled();
            else
                return false;
        } catch (Exception e) {
            return false;
        }

    }

    private boolean checkNFCFunctionality(){
       return NfcAdapter.getDefaultAdapter(getApplicationContext()) != null;
    }

    private boolean hasWriteSecureSettingsPermission() {
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both branches signal ready. Without the NFC permission the test cancels straight away with
     * "Missing Permission"; permissionNotGranted makes that CANCELED. Otherwise it records whether
     * an adapter exists.
     */
    private void checkNFCPermission()    {
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.NFC);
        if (res != PackageManager.PERMISSION_GRANTED) {
            permissionNotGranted = true;
            m_cancelMsg = "Missing Permission";
            mDiagnosticsProxy.ready();
            internalOnTestCancel();
        }
        else {
            isHardwareAvailable = checkNFCFunctionality();
            mDiagnosticsProxy.ready();
        }
    }

    private void alertDialog() {

        Builder builder ;

        m_bBlockOnPauseBackKeyPressed = true;
        // Android P and later use the default dialog theme and Oreo uses an AppCompat alert theme.
        // Older versions pass the numeric theme argument as it stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder = new Builder(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder = new Builder(this,R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        } else {
            builder = new Builder(this,1);
        }
        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage);

        builder.setPositiveButton("Enable NFC", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Opens NFC settings for a result, so onActivityResult can check the state
                    // again. The dialog is dismissed here only if the launch throws.
                    startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK),REQUEST_CODE_FOR_ENABLE_NFC_TOGGLE);
                } catch (Exception e) {
                    Logger.log("[NFCTest] (alertDialog) Exception_1: "+  e);
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    m_cancelMsg = "Test canceled by user";
                    isCanceledByUser = true;
                    // The Cancel button and the back key both mark the test as cancelled by the
                    // user, so internalOnTestCancel reports CANCELED.
                    internalOnTestCancel();
                } catch (Exception e) {
                    Logger.log("[NFCTest] (alertDialog) Exception_2: "+  e);
                    dialog.dismiss();
                }
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_cancelMsg = "Test canceled by user";
                isCanceledByUser = true;
                internalOnTestCancel();
            }

        });

        alert = builder.create();
        // Touching outside does not dismiss the dialog. Only the buttons or the back key leave it.
        alert.setCanceledOnTouchOutside(false);
        try {
            alert.show();
        }catch (Exception e) {
            Logger.log("[NFCTest] (alertDialog) Alert Exception " + e);
        }
    }

    /**
     * Each key is read on its own, so one missing key falls back to its default and the others are
     * kept. For example, no "alertTitle" uses the string resource while a given "alertMessage"
     * stays.
     */
    private void getTextsFromJSON(JSONObject jsonParams) {

        try {
            header.setText(jsonParams.getString("testTitle"));
        } catch (JSONException e) {
            header.setText("NFC Test");
            Logger.log("[NFCTest] (internalOnTestStart) Failed to get testTitle text "+ e);
        }

        try {
            mTextStatus.setText(jsonParams.getString("testInstructions"));
        } catch (JSONException e) {
            mTextStatus.setText(getString(R.string.nfc_interactive_test_instructions));
            Logger.log(" [NFCTest] (internalOnTestStart) Failed to get testInstructions text "+ e);
        }

        try {
            alertTitle = jsonParams.getString("alertTitle");
        } catch (JSONException e) {
            alertTitle = getString(R.string.nfc_alert_title);
            Logger.log("[NFCTest] (internalOnTestStart) Failed to get alertTitle text "+ e);
        }

        try {
            alertMessage = jsonParams.getString("alertMessage");
        } catch (JSONException e) {
            alertMessage = getString(R.string.nfc_alert_message);
            Logger.log("[NFCTest] (internalOnTestStart) Failed to get alertMessage text "+ e);
        }

    }

    private void cleanup(){
        if(testTimer !=null)
            testTimer.shutdownNow();

        if(alert != null
                )alert.dismiss();


        // Switching NFC off is posted to the UI thread because cleanup can be reached from the
        // timer executor's thread, and a failed switch shows a dialog.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                changeNFCStatus(getApplicationContext(),false);
            }
        });


    }

    public Runnable testTimeout = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Fires after JSONTimeoutValue seconds with no tag and reports FAIL with the reason
            // "Timeout".
            internalTestDone(false,true);
        }
    };

    private void initTestTimer(){
        // Makes a new executor on each call. onActivityResult calls this again once NFC comes on
        // after the dialog, so the timer starts only when NFC is on.
        testTimer = Executors.newSingleThreadScheduledExecutor();
        testTimer.schedule(testTimeout, JSONTimeoutValue, TimeUnit.SECONDS);
    }

    private void setLayout(){
        header = (TextView) findViewById(R.id.generic_text_header);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

        ImageView icon = (ImageView) findViewById(R.id.generic_icon);
        try {
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").toDrawable());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            Logger.log("[NFCTest] Error parsing SVG: " + e.getClass().toString());
        }

        ImageView nfcImage = (ImageView) findViewById(R.id.generic_image_full);
        try {
            nfcImage.setImageDrawable(m_ResourceLoader.GetDrawableResourceFromDevice("ic_nfc.png"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                nfcImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            Logger.log("[NFCTest] Error get drawable: " + e.getClass().toString());
        }

    }

    //------ Interactive test does not override TestDone() at TestLibraryActivity
    @Override
    public void internalTestDone(boolean success, boolean isTimeoutOccurred){

        // Cleanup runs first, so the timer and the dialog are gone before the result is reported
        // and the activity finishes.
        cleanup();

        if(success) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
        }
        else
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason((isTimeoutOccurred ? "Timeout" : "Test Failed")));
        }
        NFCTest.this.finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setContentView(R.layout.activity_diagnostics_generic);

        setLayout();
        // Comes after setLayout because this check signals ready, and the start path then writes
        // to header and mTextStatus.
        checkNFCPermission();


    }

    @Override
    public void internalOnTestStart(JSONObject jsonParams) {

        // A missing adapter cancels before any texts or timer are set up. The flags make the
        // report CANCELED.
        if(!isHardwareAvailable){
            m_cancelMsg = "Hardware isn't available";
            internalOnTestCancel();
            return;
        }

        getTextsFromJSON(jsonParams);

        try {
            JSONTimeoutValue = jsonParams.getInt("timeout");
        } catch (JSONException e) {
            Logger.log("[NFCTest] (internalOnTestStart) Failed to get timeout value "+ e);
            // Default of 15 seconds when "timeout" is absent or unreadable.
            JSONTimeoutValue = 15;
        }

        // Start only once NFC is on, either already or switched on here
        if(!checkNFCEnabled() && !changeNFCStatus(this,true)){
            // If the switch failed, changeNFCStatus has already shown the dialog, and
            // onActivityResult starts the timer later.
            return;
        }
        // Adapter is needed by onResume and onPause for foreground dispatch; the screen is
        // already in front, so dispatch goes on now as onResume does it.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        try {
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcIntentFilter, null);
        } catch (Exception e) {
            Logger.log("[NFCTest] (internalOnTestStart) failed to enableForegroundDispatch");
        }
        initTestTimer();

    }

    @Override

    public void internalOnTestCancel() {

        cleanup();

        // ABORTED only for a cancel that is not caused by the user, missing hardware or a missing
        // permission. For example, the Cancel button and "Missing Permission" both give CANCELED.
        if(isHardwareAvailable && !isCanceledByUser && !permissionNotGranted) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        }
        else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason(m_cancelMsg));
        }
        NFCTest.this.finish();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is ignored; only the NFC state on return matters. If NFC is still off
        // the dialog shows again, so the user loops until NFC is on or they cancel.
        if (requestCode == REQUEST_CODE_FOR_ENABLE_NFC_TOGGLE ) {
            if (checkNFCEnabled()) {
                // Setting the adapter here lets the onResume that follows the return from settings
                // enable foreground dispatch.
                mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                initTestTimer();
            } else {
                alertDialog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Filters and the pending intent are rebuilt on every resume, so they are already set when
        // internalOnTestStart enables dispatch.
        intentFilters();
        // The adapter is null until the test starts, which enables dispatch itself; later
        // resumes enable it here.
        if (mNfcAdapter!= null){
            try {
                mNfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcIntentFilter, null);
            } catch (Exception e) {
                Logger.log("[NFCTest] (onResume) failed to enableForegroundDispatch");
            }

        }
    }

    private void intentFilters(){
        IntentFilter intentTech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter intenttag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter intentNDEF = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        nfcIntentFilter = new IntentFilter[] {intentTech, intenttag, intentNDEF};
        // SINGLE_TOP sends tag intents to this instance through onNewIntent instead of starting a
        // new activity. FLAG_MUTABLE lets the system add the tag extras.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, NFCTest.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

    }


    @Override
    public void onNewIntent(Intent intent) {

        // Any intent that carries a tag extra passes, whatever its action or content.
        Tag mTag  = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(mTag !=null){
            internalTestDone(true,false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches onResume: dispatch is only enabled once the adapter is set.
        if (mNfcAdapter!=null)
        {
            try {
                mNfcAdapter.disableForegroundDispatch(this);
            }
            catch (Exception e) {
                Logger.log("[NFCTest] (onPause) failed to disableForegroundDispatch");
            }

        }
    }
    @Override
    public void onDestroy()
    {
        Logger.log("onDestroy");
        super.onDestroy();
        // Dismisses a dialog that is still showing when the activity is destroyed.
        if(alert!=null){
            alert.dismiss();
        }
    }

}
