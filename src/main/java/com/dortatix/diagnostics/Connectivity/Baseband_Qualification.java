/*
 * Runs a baseband check as a diagnostics activity. The test passes when the `gsm.version.baseband`
 * property, read by running getprop in a child process, is non-empty, and fails otherwise.
 * internalOnTestStart fills the title and instructions, shows the spinner and creates two
 * single-thread executors: one runs the check one second later, the other runs a timeout that
 * fails the test. The first call to reach internalTestDone reports PASS or FAIL, shuts both
 * executors down and finishes the activity through the static ctx; m_bIsDone turns any later call
 * into a no-op. Cancel or the back key reports ABORTED instead.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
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
import app.graphics.svg.SvgDrawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Baseband_Qualification extends TestLibraryActivity implements DiagnosticsInterface
{
    public static Context ctx=null;
    /**
     * Delay in seconds between the test start and the baseband check.
     */
    public final int m_timeTobasebandTesting = 1 ;
    /**
     * Set by the first internalTestDone call, so only one result is reported even if both the
     * check and the timeout fire.
     */
    public boolean m_bIsDone=false;
    public ProgressBar spinner=null;
    public ImageView iconImg = null;
    /**
     * Created anew on each start. The check and the timeout use separate executors, so a slow
     * getprop call does not hold back the timeout task.
     */
    public static ScheduledExecutorService startbaseband=null;
    public static ScheduledExecutorService timer=null;

    /*TIMEOUT TEST THREAD... fail if timed out */
   public Runnable testTimer=new MCERunnable(mThrowableHandler){
   // Runs on timer once the timeout elapses and reports a failure flagged as a timeout, which
   // internalTestDone reports with the reason "Timeout".
   @Override
   public void mce_run() { TestDone(false,true); }
    };


   /* BASEBAND CHECK THREAD... pass if a baseband version is reported */
    public Runnable startbasebandcheck=new MCERunnable(mThrowableHandler){

           @Override
           public void mce_run() {
               // Runs on the startbaseband executor thread, not on the UI thread.
               String basebandVersion = getSystemProperty("gsm.version.baseband");

               // Baseband version not found
               if(basebandVersion.equals("")){
                   // An empty value means no baseband version is reported; the second argument
                   // false marks the failure as not a timeout, giving the reason "Test Failed".
                   TestDone(false, false);
               }
               else{
                   TestDone(true, true);
               }

            }
      };

    /**
     * Returns the first line printed by `getprop <name>`. It returns null when readLine reaches
     * end of stream or when an IOException is caught and logged.
     */
    public static String getSystemProperty(String strPropName)
    {
        String basebandVer = null;
        BufferedReader bufferedReader = null;

        try
        {
            Process process = Runtime.getRuntime().exec("getprop " + strPropName);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                    1024);

            basebandVer = bufferedReader.readLine();
            // Closed here and again in finally; closing a BufferedReader twice has no effect, and
            // the finally block also covers a readLine that throws after exec succeeded.
            bufferedReader.close();
        }
        catch (IOException exception)
        {
            Logger.log("Unable to read sysprop " + strPropName, exception);
        }
        finally
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException exception)
                {
                    Logger.log("Exception while closing InputStream", exception);
                }
            }
        }

        return basebandVer;
    }

  @Override
    public void InitTestDefaultParams(){
    super.InitTestDefaultParams();
        m_testTitleStr = (String) getResources().getString(R.string.baseband_test_header);
        m_testInsturcionsStr = (String) getResources().getString(R.string.baseband_test_instructions);
        // Default timeout in seconds; internalOnTestStart falls back to the same 20 seconds when
        // "timeout" can't be read.
        m_testTimeout = 20;
    }

    /** Something stopped the test */
    @Override
    public void internalOnTestCancel()  {
        // As the comment in internalTestDone notes, this keeps onPause from sending another
        // finish().
        m_bIsOnPauseCalledAfterTestDone  =  true;
        // Both executors are created in internalOnTestStart. Cancelling before the test has
        // started finds them still null, so they are only shut down when present.
        if (startbaseband != null) startbaseband.shutdownNow();
        if (timer != null) timer.shutdownNow();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
        return;
    }

    /** Actual test function,triggered by the main activity onResume */
    @Override
    public void internalOnTestStart(JSONObject jsonTestParams){


        // Defaults are set first and then the request overrides are applied, so request values
        // win.
        InitTestDefaultParams();
        /** overide any needed parameter by the requesr params */
        OverrideTestDefaultParams(jsonTestParams);

        /** init test content */
        String testTitleCandidate =  jsonTestParams.optString("testTitle");
        // optString returns "" for a missing key, so a missing or empty testTitle falls back to
        // the header resource.
        if (0 == testTitleCandidate.length()){
            testTitleCandidate = (String) getResources().getString(R.string.baseband_test_header);
        }

        m_testTitleStr = testTitleCandidate;
        ((TextView) findViewById(R.id.generic_text_header_sec)).setText( m_testTitleStr );
        testTitleCandidate =  jsonTestParams.optString("testInstructions");
        if (0 == testTitleCandidate.length()){
            testTitleCandidate = (String) getResources().getString(R.string.baseband_test_instructions);
        }
        m_testInsturcionsStr = testTitleCandidate;
        ((TextView) findViewById(R.id.generic_text_instructions_sec)).setText( m_testInsturcionsStr );

        /** init test */
        m_bIsOnPauseCalledAfterTestDone = false;
        // Reset on each start so a new run can report a result again.
        m_bIsDone = false;
        startbaseband = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();

        /** trigger the wait spinner */
        load(spinner);
        try{
            // The check is scheduled before the timeout lookup, so it stays scheduled even when
            // getInt throws. getInt throws if "timeout" is missing or not numeric, and the catch
            // then uses 20 seconds. For example, {"timeout":30} fails the test 30 s after start
            // unless the check reports first.
            startbaseband.schedule(startbasebandcheck,m_timeTobasebandTesting, TimeUnit.SECONDS);
            int timeOutSeconds = m_jsonTestParams.getInt("timeout");
            timer.schedule(testTimer, timeOutSeconds, TimeUnit.SECONDS);
        }
        catch(Exception e){
            timer.schedule(testTimer, 20L, TimeUnit.SECONDS);
        }

    }

    /** Test is finished,either failed or pass... Return the result to the main activity and
     * finish current activity */
    @Override
    public void internalTestDone(boolean bPass,boolean bIsFailDueToTimeout){
        // Both the check and the timeout can reach this method; only the first caller reports.
        if (m_bIsDone == false)
        {
            m_bIsOnPauseCalledAfterTestDone  =  true;// do not want onPause to send additional finish()
            m_bIsDone = true;

            if (bPass)
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.PASS)
                        .reason("Test Success"));
            else
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.FAIL)
                        .reason(bIsFailDueToTimeout?"Timeout":"Test Failed"));

            // shutdownNow drops the task still pending, for example the timeout after a quick
            // pass.
            timer.shutdownNow();
            startbaseband.shutdownNow();

            ((Baseband_Qualification) ctx).finish();
        }
    }

    public void load(View v){

        // The argument is ignored; the method always shows the spinner field.
        this.spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic_sec);
        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        // Icon-loading exceptions are swallowed, so a missing SVG leaves the icon empty without
        // stopping the test.
        try{
            iconImg = (ImageView)findViewById(R.id.generic_icon_sec);
            SvgDrawable svgDrawableImage = m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg");
            iconImg.setImageDrawable(svgDrawableImage.getDrawable()); // Set the svg image
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                iconImg.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null); // for clear background
            }
        } catch (Exception e){
        }
        // Static reference that internalTestDone uses to finish this activity from an executor
        // thread.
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
    public boolean onOptionsItemSelected(MenuItem item) {


        return true;
    }

    @Override
    public void onBackPressed() {

        // m_cancelMsg becomes the ABORTED reason reported on cancel.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

}
