/*
 * Runs a proximity sensor diagnostic as an activity and reports PASS, FAIL, ABORTED or CANCELED to
 * mDiagnosticsProxy. internalOnTestStart loads defaults, applies JSON overrides and texts, adapts
 * the instructions for some device models, then registers a sensor listener and schedules a
 * timeout on a shared single-thread executor. onSensorChanged turns each reading into a percent of
 * the sensor's maximum range and counts each drop of more than 50 points as one cover; reaching
 * the configured count passes the test, while the timeout task reports a timeout failure. Every
 * ending path marks the test done, calls cleanup to restore brightness, unregister the
 * configuration receiver and stop the timer, then reports and finishes. On a folded device
 * detected as open, a dialog holds the test and configuration changes bring the activity back to
 * front.
 */
package com.dortatix.diagnostics.Sensors;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProximitySensorTest extends SensorLibraryActivity implements DiagnosticsInterface {
    /**
     * Percent of maximum range from the previous reading; onCreate starts it at 100 so a first
     * near-zero reading already counts as a cover.
     */
    public double lastPercent;
    /**
     * Number of covers seen so far; reset to 0 only when the sensor is found.
     */
    public int mIlluminaceCount;
    public TextView mTextStatus;
    public TextView header;
    public RelativeLayout m_relativeLayout;
    /**
     * From testParam02 through CheckBoolean; when true, covering and uncovering swap the
     * background colors.
     */
    public boolean m_showIndication;
    /**
     * Set true at start and cleared when the pass is reported, so later sensor events cannot
     * report a second result.
     */
    public boolean bDidntDisplayMsg ;
    public int m_testParam3;
    /**
     * Covers needed to pass; read from testParam03, or 3 when the setup throws.
     */
    public int mMaxCoverLightSensorTimes;
    public double currentPercent;
    public String alertTitle = " ";
    public String alertMessage = " ";
    /**
     * Brightness and mode saved by reduceBrightnessLevel so revertBrightnessChange can restore
     * them.
     */
    public int currentBrightness;
    public int currentBrightnessState;
    public boolean hasWriteSettingsPermission = false;
    /**
     * True while a folded device is detected open; the dialog's OK button clears it, and while it
     * is set the configuration receiver brings the activity to front.
     */
    public boolean isDeviceStateIsOpen = false;
    /**
     * Stays null unless foldedDevicesDetails parses, which makes the open-state check return
     * false.
     */
    public ArrayList<FoldedDeviceDetails> foldedDevices = null;


    @Override
    public void InitTestDefaultParams() {
        // The superclass defaults are set first, so the values below overwrite any of the same
        // fields.
        super.InitTestDefaultParams();
        m_testTitleStr          = getString(R.string.proximity_sensor_test_header);
        m_testInsturcionsStr    = getString(R.string.proximity_sensor_test_instructions);
        m_testAskTitle          = getString(R.string.proximity_sensor_test_askHeader);
        m_testDescriptionStr    = getString(R.string.proximity_sensor_test_description);
        m_testTimeout           = 60;
        m_testParam2            = true;
        m_testParam1            = "#CCCCCC";
        m_testParam3            = 3;
    }

    @Override
    public void OverrideTestDefaultParams(JSONObject jsonParam)
    {
        super.OverrideTestDefaultParams(jsonParam);
        try {
            // Puts the default into the caller's JSON when the key is absent, so initTestKey
            // always finds testParam03.
            if(false == jsonParam.has("testParam03"))
                jsonParam.put("testParam03",m_testParam3);
            initTestKey("testParam03", jsonParam);
        } catch (Exception e) {
            Logger.log("[ProximitySensorTest] (OverrideTestDefaultParams) failed to init testKey " + e);
            // If that fails, 3 is written straight into m_jsonTestParams so the later getInt still
            // finds a value.
            try{
                m_jsonTestParams.put("testParam03",3);
            } catch (Exception e2){
                Logger.log("[ProximitySensorTest] (OverrideTestDefaultParams) failed to put testParam03 " + e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_diagnostics_generic);
        header = (TextView)findViewById(R.id.generic_text_header);
        Typeface myFont = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        m_relativeLayout = (RelativeLayout) findViewById(R.id.generic_relative_header);
        header.setTypeface(myFont);
        mTextStatus = (TextView)findViewById(R.id.generic_text_instructions);
        // Starting at 100 means a first reading near 0 gives a change of about -100, which counts
        // as a cover.
        lastPercent = 100D;
        // A missing or bad SVG is only logged; the test still runs without the icons.
        try{
            ImageView mSVGSensorIcon = (ImageView) this.findViewById(R.id.generic_icon);
            ImageView mImageView = (ImageView) this.findViewById(R.id.generic_image_full);
            SvgDrawable svg = m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg");
            SvgDrawable svg_hand = m_ResourceLoader.GetSVGResourceFromDevice("sensorcover.svg");
            mSVGSensorIcon.setImageDrawable(svg.getDrawable());
            mImageView.setImageDrawable(svg_hand.getDrawable());
            mSVGSensorIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e){
            Logger.log("[ProximitySensorTest] (onCreate) failed to set SVGs exception " + e);
        }

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        // Unregistered in cleanup; the receiver acts only while isDeviceStateIsOpen is true.
        registerReceiver(configuration, intentFilter);
        // Static reference that internalTestDone uses to finish the activity; it points at the
        // most recently created instance.
        ctx = this;

        //Our activity is ready;
        mDiagnosticsProxy.ready();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it is shared by all instances; created in internalOnTestStart, shut down and set
     * to null in cleanup.
     */
    public static ScheduledExecutorService timer;
    /**
     * Runs on the executor thread when the timeout elapses and reports a FAIL with reason Timeout.
     */
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            internalTestDone(false,true);
        }
    };
    public static Context ctx;

    private void ChangeBackgroundColorIndication(){
        try{
            // The color string is parsed on every call; a value that Color.parseColor rejects
            // throws, is caught and logged, and the colors stay unchanged.
            m_relativeLayout.setBackgroundColor(Color.parseColor(m_jsonTestParams.getString("testParam01")));
            this.getWindow().getDecorView().setBackgroundColor(Color.parseColor(m_jsonTestParams.getString("testParam01")));
        } catch (Exception e){
            Logger.log("[ProximitySensorTest] (ChangeBackgroundColorIndication) failed to change backgroundColor " + e);
        }
    }


    private void ChangeBackgroundColorBackIndication(){
        try {
            m_relativeLayout.setBackgroundColor(Color.WHITE);
            this.getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        } catch (Exception e) {
            Logger.log("[ProximitySensorTest] (ChangeBackgroundColorBackIndication) failed to change backgroundColor " + e);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        super.onAccuracyChanged(sensor, i);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        super.onSensorChanged(sensorEvent);//this happen only if the tested component works alright.
        // Example: with a maximum range of 5, a reading of 5 gives 100 and a reading of 0 gives 0.
        currentPercent =  100 *sensorEvent.values[0] / mSensor.getMaximumRange();
        double tempPercent = currentPercent - lastPercent;
        // Going from 100 to 0 gives -100, below -50, so one cover is counted; a change from 100 to
        // 60 (-40) counts nothing.
        if((tempPercent) < -50){
            mIlluminaceCount++;
            if(m_showIndication)
                ChangeBackgroundColorIndication();
        } else if ((tempPercent) > 50 && m_showIndication) {
            ChangeBackgroundColorBackIndication();
        }

        // The double negation leaves the flag unchanged, so this passes once, on the first event
        // where the cover count reaches the target.
        if (mIlluminaceCount >=   mMaxCoverLightSensorTimes && !!bDidntDisplayMsg) {
            bDidntDisplayMsg = false;
            ChangeBackgroundColorBackIndication();
            // Cancels the pending timeout so testTimer cannot report a failure after the pass.
            timer.shutdownNow();
            internalTestDone(true, false);
        }

        // Each event is compared with the one just before it, not with the first reading.
        lastPercent = currentPercent;
    }

    @Override
    public void internalOnTestStart(final JSONObject jsonParam) {
        // Order matters: defaults, then overrides fill m_jsonTestParams, which OverrideTexts and
        // the sensor setup then read.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonParam);
        OverrideTexts();
        getTextsFromJSON(jsonParam);
        // Cached here and checked again in cleanup, so brightness is reverted only when it could
        // have been changed.
        hasWriteSettingsPermission = hasWritePermission();

        if(isSamsung10OrAboveDevice()) {
            String samsung10Text = null;
            try{
                samsung10Text = jsonParam.getString("samsung10Instructions");
            } catch (Exception e){
                samsung10Text = getString(R.string.proximity_sensor_test_samsung_10_instructions);
            }

            Toast.makeText(this, samsung10Text, Toast.LENGTH_LONG).show();
            // The extra instructions are appended, and the scroll view is switched to WRAP_CONTENT
            // so the longer text fits.
            mTextStatus.setText(mTextStatus.getText() + "\n" + samsung10Text);

            final ScrollView sc = (ScrollView) findViewById(R.id.generic_scroll_instructions);
            ViewGroup.LayoutParams lp = sc.getLayoutParams();
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            sc.setLayoutParams(lp);

            if(hasWriteSettingsPermission) {
                reduceBrightnessLevel();
            }
        }

        // A single string, matched in isVerticalInstructionsNeeded as a case-insensitive substring
        // of Build.MODEL; when the key is missing it stays null and the check returns false.
        String verticalDevicesArr = null;
        try{
            verticalDevicesArr = jsonParam.getString("verticalInstructionModels");
        } catch(JSONException e){
            Logger.log("[ProximitySensorTest] (internalOnTestStart) failed to get verticalInstructionModels " + e);
        }
        if(isVerticalInstructionsNeeded(verticalDevicesArr)){
            String verticalInstructionsText = null;
            try{
                verticalInstructionsText = jsonParam.getString("verticalInstructions");
            } catch (Exception e){
                verticalInstructionsText = getString(R.string.proximity_sensor_test_vertical_instructions);
            }
            // Replaces the whole status text, including any text appended by the branch above.
            mTextStatus.setText(verticalInstructionsText);
            Toast.makeText(this, verticalInstructionsText, Toast.LENGTH_LONG).show();
        }

        try{
            // The value is a JSON array given as a string; each element needs model and
            // unfoldedWidth, and a bad element stops parsing with the earlier elements already
            // added.
            String foldedDevicesDetailsArr = jsonParam.getString("foldedDevicesDetails");
            JSONArray foldedArr = new JSONArray(foldedDevicesDetailsArr);
            foldedDevices = new ArrayList<FoldedDeviceDetails>();
            for (int i = 0; i < foldedArr.length(); i++) {
                foldedDevices.add(new FoldedDeviceDetails(foldedArr.getJSONObject(i)));
                Logger.log("[ProximitySensorTest] (internalOnTestStart) foldedDevicesDetails " + foldedArr.get(i).toString());
            }
        } catch (JSONException e){
            Logger.log("[ProximitySensorTest] (internalOnTestStart) failed to get foldedDevicesList " + e);
        }

        // When the device is open, the pause and back handling flag is set and the dialog is shown
        // at the end of this method.
        if(isFoldedDeviceAndCurrentStateIsOpen(foldedDevices)) {
            m_bBlockOnPauseBackKeyPressed = true;
            isDeviceStateIsOpen = true;
        }

        m_bIsOnPauseCalledAfterTestDone = false;

            try {
                m_showIndication = CheckBoolean(m_jsonTestParams.getString("testParam02"));
                bDidntDisplayMsg = true;
                // A value of -1 means no sensor type is known for the name, so the test is aborted
                // as wrong parameters.
                int sensorNum = getSensorNum("PROXIMITY");
                if (sensorNum > -1) {
                    mSensor = mSensorManager.getDefaultSensor(sensorNum);
                    // No proximity sensor on this device gives TestCancelled, which reports
                    // CANCELED.
                    if (mSensor != null) {
                        mIlluminaceCount = 0;
                        // A new executor on each start; cleanup shuts down and discards the
                        // previous one.
                        timer = Executors.newSingleThreadScheduledExecutor();
                        mMaxCoverLightSensorTimes = m_jsonTestParams.getInt("testParam03");
                        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        // The timeout key is read in seconds; a missing key throws here and the
                        // fallback below schedules the timeout instead.
                        timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
                    } else {
                        TestCancelled();
                    }
                }  else
                {
                    mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("Wrong parameters"));
                    finish();
                }
            } catch (Exception ex) {
                // Fallback when the sensor setup above throws. It creates the timer if needed,
                // registers the listener when the sensor is known, and schedules the 60 s timeout.
                mMaxCoverLightSensorTimes = 3;
                if (timer == null || timer.isShutdown())
                    timer = Executors.newSingleThreadScheduledExecutor();
                if (mSensor != null)
                    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                timer.schedule(testTimer, 60, TimeUnit.SECONDS);
            }

        // Shown after the listener is registered, so sensor events keep arriving while the dialog
        // is up.
        if(isDeviceStateIsOpen){
            alertDialog();
        }
    }

    /**
     * Holds one JSON entry: a model substring and the screen width in pixels that marks the
     * unfolded state.
     */
    public class FoldedDeviceDetails{
        public String model;
        public int unfoldedWidth;

        /**
         * Throws JSONException when either key is missing or not convertible; internalOnTestStart
         * catches it.
         */
        public FoldedDeviceDetails(JSONObject obj) throws JSONException {
            model = obj.getString("model");
            unfoldedWidth = obj.getInt("unfoldedWidth");
        }

        public String getModel() {
            return model;
        }

        public int getUnfoldedWidth() {
            return unfoldedWidth;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setUnfoldedWidth(int unfoldedWidth) {
            this.unfoldedWidth = unfoldedWidth;
        }
    }

    private void alertDialog()
    {
        AlertDialog.Builder builder;
        // Below API 28 a theme is passed explicitly: the AppCompat DayNight alert theme on API 26
        // and 27, the traditional theme before that; from API 28 the default theme is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            builder = new AlertDialog.Builder(this,(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? R.style.Theme_AppCompat_DayNight_Dialog_Alert : AlertDialog.THEME_TRADITIONAL);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(alertTitle)
                .setMessage(alertMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            // OK only clears the open flag; the button dismisses the dialog and
                            // the test goes on.
                            isDeviceStateIsOpen = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                try {
                    // Cancel aborts the test with reason userCancel.
                    m_cancelMsg = "userCancel";
                    internalOnTestCancel();;
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Back also cancels the dialog and aborts the test the same way.
            public void onCancel(DialogInterface dialog) {
                m_cancelMsg = "userCancel";
                internalOnTestCancel();;
            }
        });
        AlertDialog alert = builder.create();
        // A touch outside the dialog does not cancel it.
        alert.setCanceledOnTouchOutside(false);
        try{
            alert.show();
        } catch (Exception e){
            Logger.log("Alert Exception " + e);
        }

    }

    private boolean isFoldedDeviceAndCurrentStateIsOpen(ArrayList<FoldedDeviceDetails> devices)
    {
        if(devices == null){
            return false;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // widthPixels is a raw pixel count and must equal unfoldedWidth exactly; for example, 1768
        // matches an entry of 1768 but not 1769.
        int widthInDP = metrics.widthPixels;
        boolean isOpen = false;

        for(int i=0; i<foldedDevices.size(); i++) {
            // Returns true on the first entry whose model is a case-insensitive substring of
            // Build.MODEL and whose width matches.
            if (Build.MODEL.toLowerCase().contains(foldedDevices.get(i).getModel().toLowerCase()) && widthInDP == foldedDevices.get(i).getUnfoldedWidth()) {
                return true;
            }
        }

        return isOpen;
    }

    private boolean isVerticalInstructionsNeeded(String devices){
        if(devices == null){
            return false;
        }

        // True when the whole configured string occurs in the model name, ignoring case.
        return Build.MODEL.toLowerCase().contains(devices.toLowerCase()) ? true : false;
    }

    private boolean isSamsung10OrAboveDevice()
    {
        // Either the manufacturer or the brand must match; otherwise the answer is false.
        if(!Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("samsung") && !Build.BRAND.toLowerCase(Locale.ENGLISH).equals("samsung")){
            return false;
        }

        if(Build.MODEL.toLowerCase(Locale.ENGLISH).contains("sm-g") || Build.MODEL.toLowerCase(Locale.ENGLISH).contains("sm-n")) {
            int modelDigitVal = 0;
            // Every non-digit is removed and the rest are joined, so digits in a suffix are added
            // on: digits 975 give 975, but 9751 gives 9751.
            String modelDigitStr = Build.MODEL.replaceAll("\\D+","");
            try{
                // With no digits, or too many for an int, parsing fails and the value stays 0,
                // which gives false.
                modelDigitVal = Integer.parseInt(modelDigitStr);
            } catch(Exception e){
                Logger.log("[ProximitySensorTest] (isSamsung10OrAboveDevice) failed to parse model number " + e);
            }

            // Only 970 to 998 count; 975 gives true, while 960 and 999 give false.
            return modelDigitVal >= 970 && modelDigitVal < 999;
        }

        return false;
    }

    private boolean hasWritePermission(){
        // The short-circuit keeps Settings.System.canWrite, which exists from API 23, from being
        // called on API 22 or older, where the result is false.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Settings.System.canWrite(this));
    }

    private boolean CheckBoolean(String val) {
        boolean ret = true;
        // Only the exact strings false and FALSE give false; anything else, such as False or an
        // empty string, gives true.
        switch (val) {
            case "true":
                ret = true;
                break;
            case "TRUE":
                ret = true;
                break;

            case "false":
                ret = false;
                break;
            case "FALSE":
                ret = false;
                break;
            default:
                ret = true;
        }
        return ret;
    }

    @Override
    public void internalTestDone(boolean bResult, boolean bTimeout) {
        // bResult wins over bTimeout; both false gives FAIL with reason Test Failed.
        m_bIsOnPauseCalledAfterTestDone = true;
        //Let the library know that we got result
        if (bResult)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
        else if(bTimeout)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason("Timeout"));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason("Test Failed"));

        // Cleanup runs before finishing so brightness, the receiver and the timer are all
        // released.
        cleanup();

        ((ProximitySensorTest) ctx).finish();
    }

    @Override
    public void internalOnTestCancel() {
        // Reports ABORTED with whatever m_cancelMsg holds, such as userCancel from the dialog.
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    public void TestCancelled() {
        // Used when the proximity sensor is missing; reports CANCELED.
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
        finish();
    }

    public void OverrideTexts() {
        try {
            // If testTitle is missing, the exception comes before either text is set; if only
            // testInstructions is missing, the title is already set.
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            Logger.log("[ProximitySensorTest] (OverrideTexts) failed to override texts " + e);
            // The defaults are used only when the view is still empty, so texts set in the layout
            // are kept.
            if(header.getText().equals("")){
                header.setText(m_testTitleStr);
            }
            if(mTextStatus.getText().equals("")){
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    private void cleanup()
    {

        // Same conditions as the reduction in internalOnTestStart, so brightness is reverted only
        // where it was lowered.
        if(hasWriteSettingsPermission && isSamsung10OrAboveDevice()){
            revertBrightnessChange();
        }

        try{
            // unregisterReceiver throws when the receiver is not registered, for example on a
            // second cleanup; that is only logged.
            unregisterReceiver(configuration);
        } catch (Exception e){
            Logger.log("[ProximitySensorTest] (cleanup) Failed to unregister receiver." + e);
        }

        // Set to null after shutdown so a repeated cleanup skips this step and a later start
        // builds a new executor.
        if (timer != null){
            timer.shutdownNow();
            timer = null;
        }
    }


    /**
     * Registered for configuration changes such as folding or rotating; while the folded device is
     * open, it brings this activity back to front.
     */
    public BroadcastReceiver configuration = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if(isDeviceStateIsOpen)
                bringAppToFront();
        }
    };

    private void reduceBrightnessLevel() {
        try{
            currentBrightnessState = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            // A mode other than 0 means automatic, because SCREEN_BRIGHTNESS_MODE_MANUAL is 0; the
            // mode is switched to manual so the fixed level applies.
            if(currentBrightnessState != 0){
                try{
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                } catch (Exception e){
                    Logger.log("[ProximitySensorTest] (reduceBrightnessLevel) Exception1: " + e);
                }
            }

            currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // 51 on the 0 to 255 scale is about 20 percent.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
            // The stored value is read back, and this window's brightness is set to it at once: 51
            // / 255 = 0.2.
            int reducedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = (float)reducedBrightness / 255;
            getWindow().setAttributes(params);
        } catch (Exception e){
            Logger.log("[ProximitySensorTest] (reduceBrightnessLevel) Exception2: " + e);
        }
    }

    private void revertBrightnessChange(){
        // Writing is skipped when the saved level was already 51.
        if(currentBrightness != 51){
            try{
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
            } catch (Exception e){
                Logger.log("[ProximitySensorTest] (revertBrightnessChange) Exception: " + e);
            }
        }

        // The mode is restored only when it was automatic, because the mode is changed only in
        // that case.
        if(currentBrightnessState != 0){
            try{
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, currentBrightnessState);
            } catch (Exception e){
                Logger.log("[ProximitySensorTest] (revertBrightnessChange) Exception2: " + e);
            }
        }
    }

    private void getTextsFromJSON(JSONObject params){
        try{
            // Missing keys fall back to string resources; this runs before alertDialog reads these
            // fields.
            alertTitle = params.getString("alertTitle");
        } catch(JSONException e){
            alertTitle = getString(R.string.proximity_test_alert_header);
            Logger.log("[ProximitySensorTest] (getTextsFromJSON) Failed to get alertTitle text");
        }
        try{
            alertMessage = params.getString("alertMessage");
        } catch(JSONException e){
            alertMessage = getString(R.string.proximity_alert_message);
            Logger.log("[ProximitySensorTest] (getTextsFromJSON) Failed to get alertMessage text");
        }
    }



    private void bringAppToFront() {
        Intent myIntent = new Intent(getApplicationContext(), ProximitySensorTest.class);
        // CLEAR_TOP with SINGLE_TOP reuses the running instance if it is on top of the stack,
        // delivering the intent to it instead of creating a new one.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
        try {
            // Sending may throw CanceledException; it is only logged, so the activity may stay in
            // the background.
            pendingIntent.send();
        } catch( PendingIntent.CanceledException e) {
            Logger.log("[ProximitySensorTest] (bringAppToFront) failed to bring app to front Exception: " + e);
        }
    }

}
