/*
 * Runs a non-interactive NFC status check and reports the result through the diagnostics proxy.
 * onCreate builds the screen, stores the context and signals ready. internalOnTestStart loads
 * parameters and texts, shows the spinner, and schedules two one-shot tasks on separate
 * single-thread executors: the status check after m_timeToStartTesting seconds and a timeout after
 * the JSON "timeout" seconds. Whichever task reaches TestDone first decides the result.
 * internalTestDone reports PASS or FAIL with the status string as "Extra", shuts both executors
 * down and finishes, and cancel shuts down the same executors and reports ABORTED.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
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

import app.common.util.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public  class NFCStatusActivity extends TestLibraryActivity implements DiagnosticsInterface {
    public TextView header;
    public TextView mTextStatus;
    public ProgressBar spinner;
    /**
     * Seconds to wait after the start before the adapter state is read, so the check runs 3
     * seconds in.
     */
    public int m_timeToStartTesting = 3;
    /**
     * Status text from GetNFCStatus. It is reset to empty at each start and sent as "Extra" in
     * both PASS and FAIL results.
     */
    public String resultExtra;
    /**
     * Static so that the executor tasks can reach a context. It is set in onCreate to the latest
     * instance.
     */
    public static Context ctx;
    /**
     * Static like ctx. A new executor is made in each internalOnTestStart, and both the done path
     * and the cancel path shut it down.
     */
    public static ScheduledExecutorService startNFCStatusCheck;
    public static ScheduledExecutorService timer;

    public Runnable testTimer = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            // Timeout path: it reports failure with the timeout flag set, which gives the reason
            // "Timeout" in internalTestDone.
            TestDone(false, true);
        }
    };

    public Runnable startNFC = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
                resultExtra = GetNFCStatus(ctx);
                // Only "Not Supported" fails here. "Enabled" and "Disabled" both pass, and the
                // on/off state goes into the result as the extra.
                if (resultExtra.equals("Not Supported")) {
                    TestDone(false, false);
                } else {
                    TestDone(true, false);
                }
        }
    };

    /**
     * Maps the adapter to a string: a null adapter gives "Not Supported", an enabled one gives
     * "Enabled", and any other gives "Disabled". Below Gingerbread, or when the lookup throws, the
     * initial empty string is returned.
     */
    public String GetNFCStatus(Context ctx) {
        String res = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                NfcManager manager = (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
                NfcAdapter adapter = manager.getDefaultAdapter();
                if(adapter == null){
                    res = "Not Supported";
                }
                else  if (adapter.isEnabled()) {
                    res = "Enabled";
                } else {
                    res = "Disabled";
                }
            } catch (Exception e) {
                Logger.log("[NFCStatusActivity] (GetNFCStatus) Exception");
            }
        }
        return res;
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.nfc_test_header);
        m_testInsturcionsStr = getString(R.string.nfc_test_instructions);
        // Default of 40 seconds. internalOnTestStart reads the timeout from m_jsonTestParams and
        // uses 40 only when that read throws.
        m_testTimeout = 40;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);

        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface font = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(font);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);

        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        // Tints the spinner animation. The spinner stays hidden until load makes it visible at
        // test start.
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode. MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").toDrawable());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Draws the icon on a software layer, on Honeycomb and later where setLayerType
                // exists.
                icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            Logger.log("[NFCStatusActivity] (onCreate) Exception");
        }

        // Must be set before the check runs, because startNFC reads ctx on the executor thread.
        ctx = this;
        // Readiness is signalled only after the views and ctx are set, because the start path uses
        // both.
        mDiagnosticsProxy.ready();

    }

    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * The empty body stops the system back key from finishing the activity, so cancelling goes
     * through onTestCancelBackKey.
     */
    @Override
    public void onBackPressed() {


    }

    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        this.onTestCancel();
    }

    /**
     * If either JSON text is missing, the catch fills only views that are still blank. For
     * example, a given title with no instructions keeps the JSON title and shows the default
     * instructions.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            if (header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }
            if (mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    @Override
    public void internalOnTestCancel() {
        // Both executors are created in internalOnTestStart, so a cancel before the test starts
        // finds them null.
        if (startNFCStatusCheck != null) startNFCStatusCheck.shutdownNow();
        if (timer != null) timer.shutdownNow();
        m_bIsOnPauseCalledAfterTestDone = true;
        // Reports ABORTED with m_cancelMsg, for example "Back key pressed" from
        // onTestCancelBackKey.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        NFCStatusActivity.this.finish();

    }

    //---------------------------DiagnosticsInterface Overridden Fucntions ---------------------------//
    @Override
    public void internalOnTestStart(JSONObject jsonParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonParams);
        OverrideTexts();
        resultExtra = "";

        load(spinner);

        // Each start makes new executors. shutdownNow on the done and cancel paths also drops
        // whichever task has not run yet.
        startNFCStatusCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();

        try {
            startNFCStatusCheck.schedule(startNFC, m_timeToStartTesting, TimeUnit.SECONDS);
            // If reading "timeout" throws, the status check is already scheduled, so the catch
            // schedules only the timeout, at 40 seconds.
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.log("[NFCStatusActivity] (internalOnTestStart) failed to start timer and start NFC check Exception");
            timer.schedule(testTimer, 40, TimeUnit.SECONDS);
        }

    }

    @Override
    public void internalTestDone(boolean success, boolean isTimeoutOccurred) {

        if(success) {
            // The Extra carries the status string, for example "Enabled".
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success").safePut("Extra", this.resultExtra));
        }
        else
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason((isTimeoutOccurred ? "Timeout" : "Test Failed")).safePut("Extra", this.resultExtra));
        }
        // Shuts down both executors, so the task that did not fire, status check or timeout, is
        // dropped before finish.
        this.timer.shutdownNow();
        this.startNFCStatusCheck.shutdownNow();
        finish();
    }
    //------------------------- DiagnosticsInterface Overridden Fucntions END -----------------------//
}
