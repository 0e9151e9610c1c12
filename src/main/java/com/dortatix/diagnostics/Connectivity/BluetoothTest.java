/*
 * Runs a Bluetooth discovery check as a diagnostics activity. The test passes as soon as an
 * ACTION_FOUND broadcast reports any device, and fails on timeout. internalOnTestStart checks
 * location permissions, registers the receiver and enables Bluetooth if it is off. It then
 * schedules startbluetoothcheck one second later and testTimer after the timeout, each on its own
 * single-thread executor. startbluetoothcheck polls every 500 ms until the adapter is on; on
 * Android 10 and up it turns location on if it is off, then starts discovery. internalTestDone,
 * internalOnTestCancel and the no-adapter path each call cleanup to undo the receiver, executors
 * and location change, and finish switches Bluetooth back off if this test turned it on.
 */
package com.dortatix.diagnostics.Connectivity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BluetoothTest extends TestLibraryActivity implements DiagnosticsInterface {
    public static Context ctx = null;
    /**
     * Delay in seconds before the first adapter-state check.
     */
    public final int m_timeToBluetoothTesting = 1;
    public boolean m_bIsDone = false;
    public ProgressBar spinner = null;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only when this test enabled the adapter, so finish disables it again but leaves an
     * adapter the user had on.
     */
    public boolean m_turnedBlueToothOn;

    /**
     * Holds the return value of startDiscovery, that is, whether discovery started, not whether a
     * device was found.
     */
    public boolean mIsBluetoothDeviceFound = false;
    /**
     * Cleared in internalOnTestStart when either location permission is missing on Android 6 and
     * up. A failed discovery start, and a timeout below Android 10, are then reported as ABORTED
     * rather than FAIL.
     */
    public boolean mHasPermission = true;

    public ImageView iconImg = null;
    public static ScheduledExecutorService startbluetooth = null;
    public static ScheduledExecutorService timer = null;
    /**
     * Set only when this test wrote location mode 3, so cleanup resets it to 0.
     */
    public boolean locationStateChanged = false;

    /**
     * True when the manufacturer name matches "huawei", ignoring case.
     */
    public boolean isHuaweiDevice=
            Build.MANUFACTURER.equalsIgnoreCase("huawei")||
                    Build.MANUFACTURER.contains("huawei");

    /*TIMEOUT TEST THREAD... fail if timed out */
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        // Runs on timer after the timeout. It stops discovery, then reports a timeout failure,
        // except below Android 10 without location permission, where it aborts with "Missing
        // Location Permission".
        @Override
        public void mce_run() {
            mBluetoothAdapter.cancelDiscovery();

            // Special check for devices below Android 10.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !mHasPermission) {
                m_cancelMsg = "Missing Location Permission";
                internalOnTestCancel();
                return;
            }

            internalTestDone(false, true);
        }
    };




    /* BLUETOOTH CHECK THREAD... starts the device discovery once Bluetooth is on */
    public Runnable startbluetoothcheck = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
                // Runs on the startbluetooth thread and uses the static ctx as the context.
                ScanForBluetoothDevices(ctx);
        }
    };

    /**
     * Registered on the application context in internalOnTestStart. The first ACTION_FOUND passes
     * the test, and m_bIsDone makes broadcasts for further devices do nothing.
     */
    public final BroadcastReceiver deviceDiscoveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)){
                Logger.log("in receiver 1");
                internalTestDone(true, false);
            }
        }
    };

    /**
     * Starts discovery or reschedules itself. While the adapter isn't STATE_ON, it reruns every
     * 500 ms; an adapter that comes on 1.8 s after start is seen by the run at 2 s (runs at 1, 1.5
     * and 2 s). Exceptions are only logged, leaving the timeout to end the test.
     */
    private void ScanForBluetoothDevices(Context context) {
        try {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int currentState = getLocationState(context);
                    // Mode 0 means location is off; getLocationState also returns 0 when the read
                    // fails, so that case leads to a write as well.
                    if(currentState == 0){
                        Logger.log("[BluetoothTest] Device is >= Android 10, turning on location");
                        // When the secure-setting write fails, the test fails with "Location
                        // turned off", which internalTestDone takes from m_cancelMsg.
                        if (!changeLocationState(context, 3)) {
                            m_cancelMsg = "Location turned off";
                            internalTestDone(false, false);
                            return;
                        }
                        locationStateChanged = true;
                    }
                }

                // startDiscovery returns false when discovery can't start. A pass comes only from
                // the receiver; otherwise the timeout ends the test.
                mIsBluetoothDeviceFound = mBluetoothAdapter.startDiscovery();//assume if we couldn't kick off the discovery process, that it failed.
                // Without permission, a failed start is an abort; with permission, the test waits
                // for the timeout.
                if(!mIsBluetoothDeviceFound && !mHasPermission) {
                    m_cancelMsg = "Missing Location Permission";
                    internalOnTestCancel();
                    return;
                }

            } else {
                startbluetooth.schedule(startbluetoothcheck, 500, TimeUnit.MILLISECONDS);
            }
        }catch (Exception e){
            Logger.log("[BluetoothTest] (ScanForBluetoothDevices) Exception: " + e);
        }
    }

    /**
     * Returns whether the write succeeded. Any exception, such as a SecurityException when the app
     * may not write secure settings, gives false.
     */
    private boolean changeLocationState(Context context, int i) {
        try {
            return Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, i);
        } catch (Exception e) {
            Logger.log("[BluetoothTest] failed to change location status " + e);
        }
        return false;
    }


    /**
     * Undoes what internalOnTestStart and ScanForBluetoothDevices set up. Each step is guarded, so
     * cleanup can run after a partial start or a second time; a receiver that isn't registered
     * only produces a log line.
     */
    private void cleanup(){
        try {
            getApplicationContext().unregisterReceiver(deviceDiscoveredReceiver);
        } catch (Exception e) {
            Logger.log("[BluetoothTest] failed to unregisterReceiver deviceDiscoveredReceiver: " + e);
        }

        // Executors are shut down and nulled, so a second cleanup skips them and the delayed
        // Huawei callback no longer schedules on timer.
        if (startbluetooth != null) {
            startbluetooth.shutdownNow();
            startbluetooth = null;
        }

        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }

        if (locationStateChanged) {
            // Mode 0 is restored only when this test changed location from off.
            changeLocationState(this, 0);
        }
        try{
            // Asks the system to close open system dialogs; failures are only logged.
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            ctx.sendBroadcast(closeDialog);
        }catch (Exception e) {
            Logger.log("[BluetoothTest] Exception while trying to send CLOSE_SYSTEM_DIALOGS broadcast " + e);
        }
    }

    /**
     * Reads LOCATION_MODE with 0 as the default; a failed read also returns 0.
     */
    private int getLocationState(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        } catch (Exception e) {
            Logger.log("[BluetoothTest] Failed to get Location mode " + e);
        }
        return 0;
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = (String) getResources().getString(R.string.bluetooth_test_header);
        m_testInsturcionsStr = (String) getResources().getString(R.string.bluetooth_test_instructions);
        // Default timeout in seconds; it matches the 40-second fallback used when "timeout" can't
        // be read.
        m_testTimeout = 40;
    }

    @Override
    public void finish ()
    {
        // super.finish runs first. Every call to finish, whatever the outcome, then disables
        // Bluetooth if this test enabled it.
        super.finish();

        if(m_turnedBlueToothOn)
            mBluetoothAdapter.disable();
    }

    /**
     * Something stopped the test
     */
    @Override
    public void internalOnTestCancel() {
        // Stops the receiver and executors and restores location before reporting ABORTED with
        // m_cancelMsg.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
        return;
    }

    /**
     * Actual test function,triggered by the main activity onResume
     */
    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        /** overide any needed parameter by the requesr params */
        OverrideTestDefaultParams(jsonTestParams);

        //Only check if Android OS is equal to or greater than 6
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //Check if need permission for the application to use
            if(PermissionChecker.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || PermissionChecker.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                // A missing permission doesn't end the test here; it only changes how a failed
                // discovery start or a timeout is reported.
                mHasPermission = false;
                Logger.error("[BluetoothTest] (internalOnTestStart) Location permission not granted");
            }
        }

        String testTitleCandidate = jsonTestParams.optString("testTitle");
        // optString returns "" for a missing key, so a missing or empty testTitle falls back to
        // the header resource.
        if (0 == testTitleCandidate.length()) {
            testTitleCandidate = (String) getResources().getString(R.string.bluetooth_test_header);
        }

        m_testTitleStr = testTitleCandidate;
        ((TextView) findViewById(R.id.generic_text_header_sec)).setText(m_testTitleStr);

        testTitleCandidate = jsonTestParams.optString("testInstructions");
        if (0 == testTitleCandidate.length()) {
            testTitleCandidate = (String) getResources().getString(R.string.bluetooth_test_instructions);
        }
        m_testInsturcionsStr = testTitleCandidate;
        ((TextView) findViewById(R.id.generic_text_instructions_sec)).setText(m_testInsturcionsStr);

        /** init test */
        m_bIsOnPauseCalledAfterTestDone = false;
        // Reset on each start so a new run can report again.
        m_bIsDone = false;
        startbluetooth = Executors.newSingleThreadScheduledExecutor();
        timer =  Executors.newSingleThreadScheduledExecutor();

        /** trigger the wait spinner */
        load(spinner);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered before the adapter check, so the no-adapter path's cleanup has a receiver to
        // unregister.
        getApplicationContext().registerReceiver(deviceDiscoveredReceiver, filter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth; the test is then canceled.
        if (mBluetoothAdapter == null) {
            // The flags are set first so any later internalTestDone call is ignored. This path
            // reports CANCELED, not FAIL.
            m_bIsDone = true;
            m_bIsOnPauseCalledAfterTestDone = true;
            cleanup();
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED)
                    .reason("Hardware isn't available"));
            finish();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only requests the change and the adapter turns on asynchronously, which is
            // why startbluetoothcheck polls for STATE_ON.
            m_turnedBlueToothOn = true;
            mBluetoothAdapter.enable();
            // after 2.5 seconds, check whether Bluetooth came up; on Huawei devices
            // ask the user to allow the permission request and extend the timeout
            final Handler handler = new Handler();
            // The extra testTimer run counts from this moment, so with a timeout of 40 it fires
            // about 2.5 + 45 = 47.5 s after start. The regular run scheduled below stays in place.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  runOnUiThread(new Runnable() {
                      public void run() {//all of this has to be run on UI thread since Toast are fire on UI events.
                          if (mBluetoothAdapter.isEnabled())
                              return;

                          if (isHuaweiDevice){
                              Toast toast = Toast.makeText(ctx, "Please allow any requested permission.", Toast.LENGTH_LONG);
                              toast.setGravity(Gravity.CENTER,0,0);
                              toast.show();//notify user to allow any requested permission to can continue.

                              if (timer != null){
                                  // getInt throws if "timeout" is missing; then no extra run is
                                  // added and the failure is only logged.
                                  try {
                                      timer.schedule(testTimer, m_jsonTestParams.getInt("timeout") +5, TimeUnit.SECONDS); //Add another 5 seconds to give the user
                                                                                                                            // extra time to respond to permission request.
                                  } catch (Exception e)
                                  {
                                      Logger.log("[BluetoothTest] failed to get timeout value " + e);
                                  }
                              }

                          }
                      }
                  });
              }
            }, 2500); // 2.5 second
        }

        try {
            // The check is scheduled first, so it survives a failing timeout lookup; the catch
            // falls back to a 40-second timeout.
            startbluetooth.schedule(startbluetoothcheck, m_timeToBluetoothTesting, TimeUnit.SECONDS);

            int timeOutSeconds = m_jsonTestParams.getInt("timeout");
            timer.schedule(testTimer, timeOutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            timer.schedule(testTimer, 40L, TimeUnit.SECONDS);
        }
    }

    /**
     * Test is finished,either failed or pass... Return the result to the main activity and
     * finish current activity
     */
    @Override
    public void internalTestDone(boolean bPass, boolean bIsFailDueToTimeout) {
        // Only the first result counts. The receiver fires once per found device, and the timer
        // can also fire close to it.
        if (!m_bIsDone) {
            m_bIsDone = true;
            m_bIsOnPauseCalledAfterTestDone = true;// do not want onPause to send additional finish()
            cleanup();

            // A failure that isn't a timeout uses m_cancelMsg as the reason when it is set, for
            // example "Location turned off"; otherwise the reason is "Test Failed".
            if (bPass)
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.PASS)
                        .reason("Test Success"));
            else
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.FAIL)
                        .reason(bIsFailDueToTimeout ? "Timeout" : m_cancelMsg.equals("") ? "Test Failed" : m_cancelMsg));

            ((BluetoothTest) ctx).finish();
        }
    }

    public void load(View v) {

        // The argument is ignored; the method always shows the spinner field.
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Cancels directly, so cleanup runs and finish disables Bluetooth if this test enabled it.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic_sec);
        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            iconImg = (ImageView) findViewById(R.id.generic_icon_sec);
            SvgDrawable svgDrawableImage = m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg");
            iconImg.setImageDrawable(svgDrawableImage.getDrawable()); // Set the svg image
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                iconImg.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null); // for clear background
            }
        } catch (Exception e) {
        }

        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyle);


        try
        {
            // Sets ViewConfiguration's private sHasPermanentMenuKey to false by reflection, so the
            // framework treats the device as having no hardware menu key. getDeclaredField throws
            // when the field doesn't exist, and the empty catch ignores that.
            ViewConfiguration config = ViewConfiguration.get(this);
            // see if sHasPermanentMenuKey exists
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if(menuKeyField != null) {

                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e) {
             }

        // Static reference that the executor threads and the toast use as context, and that
        // internalTestDone uses to finish this activity.
        ctx = this;

        // Called last, after the views and ctx are set up.
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; returning true keeps the empty menu.
        return true;
    }

    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        // Follows the same path as onBackPressed: reports ABORTED with "Back key pressed" and
        // finishes.
        internalOnTestCancel();
    }

}
