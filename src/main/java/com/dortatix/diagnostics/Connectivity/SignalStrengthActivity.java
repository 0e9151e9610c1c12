/*
 * Runs a cellular signal-strength test and reports the outcome through mDiagnosticsProxy. onCreate
 * builds the views, stores the activity in the static ctx and signals ready. internalOnTestStart
 * then loads parameters, checks for telephony and location permission, arms a timeout, and tries a
 * one-shot dBm read from the first reported cell. If that read gives nothing, a PhoneStateListener
 * fills resultExtra from GSM readings, and signalStrengthRunnable compares it with the threshold
 * after m_timeToStartTesting seconds. internalTestDone and internalOnTestCancel both run cleanUp
 * before finish, which stops both executors and the listener.
 */
package com.dortatix.diagnostics.Connectivity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import androidx.core.content.ContextCompat;

import app.common.util.log.Logger;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SignalStrengthActivity extends TestLibraryActivity implements DiagnosticsInterface {
    /**
     * Runs signalStrengthRunnable, while timer runs testTimer; both are created anew on each test
     * start and shut down by cleanUp, so a still-queued task of the loser in the race is dropped.
     */
    public static ScheduledExecutorService startSignalCheck;
    public static ScheduledExecutorService timer;
    /**
     * Set in onCreate and used by internalOnTestStart to get the TelephonyManager, so onCreate
     * must have run before a test starts.
     */
    public static Context ctx;
    public ProgressBar spinner;
    public TextView header;
    public TelephonyManager m_telMgr = null;
    public signalStrengthPhoneListner m_psListener;
    /**
     * Latest reading in dBm, reset to INIT_SIGNAL_VALUE on each start; written by the cell read or
     * the listener callback and read later on the startSignalCheck thread.
     */
    public int resultExtra;
    public TextView mTextStatus;
    public int INIT_SIGNAL_VALUE = -114;
    /**
     * Seconds the listener gets to deliver a reading before the threshold check runs.
     */
    public int m_timeToStartTesting = 3;
    public boolean isTestCanceled = false;
    /**
     * Fires when the timeout runs out and asks for a failed, timed-out result unless the signal
     * check has already ended the test.
     */
    public Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override public void mce_run() {
            TestDone(false, true);
        }
    };

    public Runnable signalStrengthRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Pass if the reading is at or above testParam02, default -112 dBm; for example -105
            // passes, while -113 (ASU 0) fails.
            int dbm = resultExtra;
            int signalStrengthParam2 = -112;
            try {
                // Reads the JSON parameters directly; a missing or non-integer key keeps the -112
                // default.
                signalStrengthParam2 = TestLibraryActivity.m_jsonTestParams.getInt("testParam02");
            } catch (Exception e) { }

            if (dbm >= signalStrengthParam2) {
                m_cancelMsg = "Signal is Good";
                internalTestDone(true, false);
            } else {
                m_cancelMsg = "Signal is weak:(" + dbm + "dBm)";
                // -114 lies below anything the listener's 2*x-113 formula produces from
                // non-negative input, so it marks that no reading was taken. The message is still
                // a failure, only worded differently.
                if (dbm == INIT_SIGNAL_VALUE) {
                    m_cancelMsg = "Signal not found:(" + dbm + "dBm)";
                }

                internalTestDone(false, false);
            }
        }
    };
    /**
     * Registered only when the one-shot cell read yields no value; its callback just updates
     * resultExtra and never ends the test itself.
     */
    public class signalStrengthPhoneListner extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            Log.d("MCELog", "signal changed");
            int asu = signalStrength.getGsmSignalStrength();
            // Maps the GSM ASU reading (0..31) to dBm with dBm = 2*ASU - 113, so ASU 0 gives -113
            // and ASU 31 gives -51. The value 99 means unknown and leaves the reading as it was.
            if (asu != 99) {
                resultExtra = (2 * asu) - 113;
            }
        }
    };

    /**
     * Each release step has its own try, so a failure in one still lets the later ones run.
     */
    private void cleanUp() {
        try {
            if (startSignalCheck != null) {
                startSignalCheck.shutdownNow();
            }
        } catch (Exception e) {
            Logger.error("[SignalStrengthActivity] (Cleanup) failed to shutdown startSignalCheck");
        }

        try {
            if (timer != null) {
                timer.shutdownNow();
            }
        } catch (Exception e) {
            Logger.error("[SignalStrengthActivity] (Cleanup) failed to shutdown timer");
        }

        try {
            // m_telMgr is set only on the listener path, so this skips unregistering when the
            // immediate cell read was used.
            if (m_telMgr != null) m_telMgr.listen(m_psListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            Logger.error("[SignalStrengthActivity] (Cleanup) failed to unregister m_telMgr");
        }
    }
    /**
     * Location permission is checked because the cell info query in internalOnTestStart depends on
     * it.
     */
    private boolean hasLocationPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean isDeviceSupported() {
        PackageManager pm = this.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
    /**
     * Defaults that match the literal fallbacks used for the timeout (40 s) and the threshold
     * (-112 dBm).
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();

        m_testTitleStr = getString(R.string.signal_sterngth_header);
        m_testInsturcionsStr = getString(R.string.signal_sterngth_instructions);
        m_testTimeout = 40;
        m_testParam2 = -112;
    }

    /**
     * If testTitle throws, the instructions keep their old text too; the catch fills in the
     * defaults only where a view is still empty. If only testInstructions throws, the JSON title
     * stays.
     */
    public void OverrideTexts () {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }
    @Override
    public void internalOnTestStart(JSONObject data) {
        InitTestDefaultParams();

        // Read param from JSONOBJ
        OverrideTestDefaultParams(data);
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;

        // Setting isTestCanceled makes internalOnTestCancel report CANCELED rather than ABORTED.
        if (!isDeviceSupported()) {
            m_cancelMsg = "Not Supported";
            isTestCanceled = true;
            internalOnTestCancel();
            return;
        }
        if (!hasLocationPermission(this)) {
            m_cancelMsg = "Missing Permission";
            isTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        // Resetting to the sentinel keeps a reading from an earlier run from counting as a result.
        resultExtra = INIT_SIGNAL_VALUE;

        load(spinner);

        startSignalCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();

        // The overall timeout comes from the "timeout" JSON key, else a fixed 40 seconds, so the test
        // always ends. It is armed before the check, which may end the test at once and shut the
        // timer down.
        try {
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.error("[SignalStrengthActivity] (onCreate) failed to schedule timer Exception: " + ex);
            timer.schedule(testTimer, 40, TimeUnit.SECONDS);
        }

        try {
            TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfo =  telMgr.getAllCellInfo();
            int cellstrength = INIT_SIGNAL_VALUE;

            // Only the first cell in the list is used. Types other than WCDMA, GSM or LTE leave
            // the sentinel, which sends the test down the listener path.
            if (cellInfo != null && cellInfo.size() > 0) {
                CellInfo cell = cellInfo.get(0);
                if (cell.getClass().toString().contains("android.telephony.CellInfoWcdma")) {
                    CellInfoWcdma wcdma_dirst_cell = (CellInfoWcdma) cellInfo.get(0);
                    if(wcdma_dirst_cell != null) {
                        cellstrength = wcdma_dirst_cell.getCellSignalStrength().getDbm();
                    }
                }
                else if (cell.getClass().toString().contains("android.telephony.CellInfoGsm")) {
                    CellInfoGsm gsm_dirst_cell = (CellInfoGsm) cellInfo.get(0);
                    if(gsm_dirst_cell != null) {
                        cellstrength = gsm_dirst_cell.getCellSignalStrength().getDbm();
                    }
                }
                else if (cell.getClass().toString().contains("android.telephony.CellInfoLte")) {
                    CellInfoLte lte_dirst_cell = (CellInfoLte) cellInfo.get(0);
                    if(lte_dirst_cell != null) {
                        cellstrength = lte_dirst_cell.getCellSignalStrength().getDbm();
                    }
                }
                // A strength that the cell can't tell (Integer.MAX_VALUE) is no reading.
                if (cellstrength == Integer.MAX_VALUE) {
                    cellstrength = INIT_SIGNAL_VALUE;
                }
            }

            // For example, an LTE first cell at -95 dBm is checked at once with no delay; no
            // usable value registers the listener and delays the check by m_timeToStartTesting
            // seconds.
            if (cellstrength != INIT_SIGNAL_VALUE) {
                resultExtra = cellstrength;
                startSignalCheck.schedule(signalStrengthRunnable, 0, TimeUnit.SECONDS);
            } else {
                m_psListener = new signalStrengthPhoneListner();
                Log.d("MCELog", "started signal strength listening");
                m_telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                m_telMgr.listen(m_psListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                Log.d("MCELog", "started signal runnable");
                startSignalCheck.schedule(signalStrengthRunnable, m_timeToStartTesting, TimeUnit.SECONDS);
                Log.d("MCELog", "started checking timeout");
            }
        } catch (Exception ex) {
            Logger.error("[SignalStrengthActivity] (onCreate) failed to start the signal check Exception: " + ex);
        }
    }

    /**
     * Reports CANCELED for the unsupported or missing-permission cases, and ABORTED for any other
     * cancel.
     */
    @Override
    public void internalOnTestCancel(){
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(isTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));

        finish();
    }

    /**
     * isTimeout matters only on failure, where the reason "Timeout" replaces m_cancelMsg.
     */
    @Override
    public void internalTestDone(boolean isPass , boolean isTimeout){
        m_bIsOnPauseCalledAfterTestDone = true;

        if(isPass) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(m_cancelMsg));
        }
        else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(((isTimeout) ? "Timeout" : m_cancelMsg)));
        }
        // Called after the result is reported, so the executors are stopped only once the outcome
        // has been sent.
        cleanUp();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);
        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface typeFace = TestLibraryActivity.m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(typeFace);
        mTextStatus = (TextView)findViewById(R.id.generic_text_instructions_sec);
        spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
        // Tints the indeterminate spinner with a fixed color by multiplying it; the spinner stays
        // hidden until load runs.
        spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, android.graphics.PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            ImageView image = (ImageView) findViewById(R.id.generic_icon_sec);
            image.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice(("iconconnectivity.svg")).toDrawable());
            int currentApiVersion = Build.VERSION.SDK_INT;
            // The SVG drawable is drawn on a software layer.
            if (currentApiVersion > Build.VERSION_CODES.HONEYCOMB){
                image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception exc) {
            Logger.error("[SignalStrengthActivity], (onCreate) failed to load SVGs");
        }


        // ctx is assigned before ready(), so it is set by the time the test-start call arrives.
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    /**
     * Shows the spinner while the test waits for a reading; the View argument is not used.
     */
    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true without adding any items, so no options menu entries appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();

        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestCancelBackKey(){
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();

        m_cancelMsg = "Back key pressed";
        onTestCancel();

    }
}
