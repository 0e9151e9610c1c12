/*
 * Provides an abstract base Activity that runs one diagnostic test and reports its outcome through
 * a DiagnosticsProxy bound to the session id from the launching intent. onCreate prepares the
 * window, orientation, resource loader and per-run flags. onTestStart then sets up the footer
 * buttons and hands the parameters to the subclass. The subclass finishes through TestDone or
 * onTestCancel, which wrap its hooks so that repeat calls are ignored. Any Throwable goes to
 * handleThrowable, which reports a CANCELED result and closes the screen. onPause turns leaving
 * the screen after a short grace period into an abort, and several static fields are shared by
 * every instance.
 */
package com.dortatix.diagnostics;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply internalOnTestStart, internalTestDone and internalOnTestCancel; the final
 * wrappers around them catch every Throwable, so a subclass hook never crashes the Activity
 * directly.
 */
public abstract class TestLibraryActivity extends Activity implements DiagnosticsInterface, DiagnosticsTestThrowableHandler {
    public String m_testTitleStr = null;
    public String m_testInsturcionsStr = null;
    public Object m_volumeLevel = null;
    public Object m_testParam1 = null;
    public Object m_testParam2 = null;
    public Object m_testParam3 = null;
    public Object m_testParam4 = null;
    public Object m_testParam5 = null;
    public String m_testAskTitle = null;
    public String m_testDescriptionStr = null;
    public String m_testPassKeyStr = null;
    public String m_testFailKeyStr = null;
    /**
     * Defaults to 60, and m_alertTimeout to 10, in InitTestDefaultParams; their units are decided
     * by the subclasses that read them.
     */
    public int m_testTimeout;
    public int m_alertTimeout;
    public boolean m_volumeIncrease;
    /**
     * Set to wall-clock milliseconds at the start of onCreate; onPause measures its 1500 ms grace
     * period from this value.
     */
    public long m_nTestStartTime = 0;
    public boolean m_bShowBottomToolbar = false;
    public RelativeLayout hiddenPanel;
    public boolean m_bShouldIgnoreTestInterruptions;


    /**
     * Static, so it is shared by all test instances; it is null until InitTestDefaultParams runs,
     * so that method must come before OverrideTestDefaultParams or initTestJsonDefault.
     */
    static public JSONObject m_jsonTestParams = null;
    /**
     * Static flag checked by onPause: while it is true, a pause never aborts the test. onCreate
     * resets it, and so does a pause that follows a resume.
     */
    static public boolean m_bIsOnPauseCalledAfterTestDone = false;
    public boolean m_bResumeWasCalled = false;
    public static final String RESOURCE_FOLDER = "/data/local/tmp/hwd_res/";
    static public ResourcesLoader m_ResourceLoader = null;
    static public String m_cancelMsg;
    public boolean m_bTestDoneCalled = false;
    public boolean m_bOnTestCancelledCalled;
    /**
     * When true, onPause runs internalOnPause but skips the screen check, the abort and the
     * resume-flag reset.
     */
    public boolean m_bBlockOnPauseBackKeyPressed = false;
    public int m_nSessionID;
    /**
     * When true, onPause skips the 1500 ms grace check.
     */
    public boolean isOnUserLeaveHintCalled = false;

    public DiagnosticsTestThrowableHandler mThrowableHandler = this;

    public DiagnosticsProxy mDiagnosticsProxy = null;
    /**
     * Ends up true only when the keyguard is locked at onCreate.
     */
    static public boolean m_screenLock;


    private void logSpecific(String msg) {
        // Tags each message with the concrete subclass name, e.g. "[TestLibraryActivity] [X] msg"
        // when the subclass is X.
        Logger.log("[TestLibraryActivity] [" + this.getClass().getSimpleName() + "] " + msg);
    }

    public static void logStackTrace(StackTraceElement[] st) {
        StringBuilder sb = new StringBuilder();
        // A null or empty trace still logs one empty line; otherwise each frame gets its own
        // prefixed, CRLF-ended line.
        if (st != null && st.length > 0) {
            for (StackTraceElement line : st) {
                sb.append("[Exception Stack Trace] ");
                sb.append(line.toString());
                sb.append("\r\n");
            }
        }

        Log.d("MCELog", sb.toString());
    }

    private void initBottomToolbar(JSONObject parameters) {
        // INVISIBLE hides the button row and its separator but keeps the space they take up in the
        // layout.
        if (m_bShowBottomToolbar == false) {

            LinearLayout layout_btns = (LinearLayout) findViewById(R.id.layout_btns);
            View view_preview_linesep_btns = (View) findViewById(R.id.view_preview_linesep_btns);

            if (layout_btns != null)
                layout_btns.setVisibility(View.INVISIBLE);

            if (view_preview_linesep_btns != null)
                view_preview_linesep_btns.setVisibility(View.INVISIBLE);
        }

        TextView btnSkip = (TextView) findViewById(R.id.btn_diagnostics_skip);
        TextView btnAbort = (TextView) findViewById(R.id.btn_diagnostics_abort);
        // Captions and click handlers are set only when at least one of the two buttons exists in
        // the current layout.
        if (btnSkip == null && btnAbort == null) return;

        btnSkip = btnSkip != null ? btnSkip : (TextView) findViewById(R.id.btn_diagnostics_skip);
        btnAbort = btnAbort != null ? btnAbort : (TextView) findViewById(R.id.btn_diagnostics_abort);

        if (parameters != null) {
            try {
                // Each caption has its own try, so a bad skip caption does not stop the abort
                // caption. If a button is absent, its setText throws, and the matching catch logs
                // the error.
                if (parameters.has("skipButtonCaption")) {
                    btnSkip.setText(parameters.getString("skipButtonCaption"));
                }
            } catch (Exception e) {
                logSpecific("Failed to handle skipButtonCaption: " + e);
            }
            try {
                if (parameters.has("abortButtonCaption")) {
                    btnAbort.setText(parameters.getString("abortButtonCaption"));
                }
            } catch (Exception e) {
                logSpecific("Failed to handle abortButtonCaption: " + e);
            }
        }

        if (btnSkip != null) {
            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skip goes through the once-only cancel guard, so tapping it repeatedly runs
                    // the subclass cancel hook only once.
                    onTestCancel();
                }
            });
        }

        if (btnAbort != null) {
            btnAbort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a proxy the abort tap does nothing. With one, it reports ABORTED
                    // with reason "AbortAll" and closes this test.
                    if (mDiagnosticsProxy != null) {
                        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("AbortAll"));
                        finish();
                    }
                }
            });
        }
    }

    static public void setOrientation(Activity activity) {
        try {
            // API levels 26 and 27 leave the orientation unspecified; every other level forces
            // portrait.
            if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O ||
                    android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            Log.e("MCELog", "[TestLibraryActivity] (setOrientation) Exception " + e);
        }
    }

    //allow any test to set defult params value;
    public void InitTestDefaultParams() {
        // Replaces the shared parameter map with a new empty one, which discards any values an
        // earlier test stored there. It also resets the fields that initTestJsonDefault copies
        // from.
        m_jsonTestParams = new JSONObject();

        m_testTitleStr = "";
        m_testInsturcionsStr = "";
        m_volumeLevel = new Object();
        m_testParam1 = new Object();
        m_testParam2 = new Object();
        m_testParam3 = new Object();
        m_testParam4 = new Object();
        m_testParam5 = new Object();

        m_testAskTitle = "";
        m_testDescriptionStr = "";
        m_testPassKeyStr = getString(R.string.success);
        m_testFailKeyStr = getString(R.string.fail);
        m_testTimeout = 60;
        m_alertTimeout = 10;
        m_cancelMsg = "";
        m_volumeIncrease = true;
    }

    /**
     * Each key takes the caller's value as a string, or the field default if the key is absent. So
     * {"timeout":30} stores the string "30", while an absent timeout stores the int 60. A null
     * parameters object throws from has().
     */
    public void OverrideTestDefaultParams(JSONObject parameters) {
        initTestKey("testTitle", parameters);
        initTestKey("testInstructions", parameters);
        initTestKey("testParam01", parameters);
        initTestKey("testParam02", parameters);
        initTestKey("askTitle", parameters);
        initTestKey("askDescription", parameters);
        initTestKey("passKey", parameters);
        initTestKey("failKey", parameters);

        initTestKey("timeout", parameters);
        initTestKey("alertTimeout", parameters);
        initTestKey("volumeLevel", parameters);
        initTestKey("volumeIncrease", parameters);
    }

    public int getTestWindowManagerFlags() {
        // Together these flags let the test window appear over the lock screen, dismiss the
        // keyguard, turn the screen on and keep it on. Subclasses may override the method to
        // change this.
        return WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");

        // Recorded first, so the onPause grace period starts as early as possible.
        m_nTestStartTime = System.currentTimeMillis();

        getWindow().addFlags(getTestWindowManagerFlags());
        setOrientation(this);

        m_ResourceLoader = ResourcesLoader.GetInstance(this);
        m_ResourceLoader.setResourceFolder(RESOURCE_FOLDER);


        // m_cancelMsg is static, so this clears a message left over from a previous test. The
        // flags reset below give each instance fresh once-only guards.
        m_cancelMsg = "";
        m_bResumeWasCalled = false;
        m_bBlockOnPauseBackKeyPressed = false;

        m_bOnTestCancelledCalled = false;
        m_bTestDoneCalled = false;

        m_screenLock = true;
        try {
            // Missing extras throw here. The exception is caught, and m_nSessionID stays 0 on a
            // new instance, so the proxy is then built with 0.
            m_nSessionID = getIntent().getExtras().getInt("sessionId");
            logSpecific("Current Test Session ID: " + m_nSessionID);
        } catch (Exception e) {
            logSpecific("Exception while trying to obtain Session ID in Test");
        }
        mDiagnosticsProxy = new DiagnosticsProxy(m_nSessionID, this);

        KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // Overwrites the true set earlier, so the final value reflects the keyguard state at
        // creation.
        if (myKM != null && myKM.isKeyguardLocked()) {
            m_screenLock = true;
        } else {
            m_screenLock = false;
        }
        m_bIsOnPauseCalledAfterTestDone = false;

        m_bShouldIgnoreTestInterruptions = false;

    }

    @Override
    public final void onTestStart(final JSONObject parameters) {
        try {

            //Override showBottomToolbar settings
            if (parameters.has("showFooter")) {
                m_bShowBottomToolbar = parameters.optBoolean("showFooter", false);
            } else {
                m_bShowBottomToolbar = parameters.optBoolean("showBottomToolbar", true);
            }

            // Only an explicit key changes the value; otherwise the false set in onCreate stays.
            if (parameters.has("shouldIgnoreTestInterruptions")) {
                m_bShouldIgnoreTestInterruptions = parameters.optBoolean("shouldIgnoreTestInterruptions", false);
            }

            // Buttons are wired before the subclass starts, so skip and abort work as soon as the
            // test begins. A null parameters object throws at has() and ends in handleThrowable.
            initBottomToolbar(parameters);

            internalOnTestStart(parameters);
        } catch (Throwable e) {
            handleThrowable(e);
        }
    }

    public final void TestDone(boolean isSuccess, boolean isCanceled) {
        try {
            // The flag is set only after the hook returns. Later calls are ignored, but if the
            // hook throws, the flag stays false and handleThrowable runs instead.
            if (!m_bTestDoneCalled) {
                logSpecific("TestDone Called");
                internalTestDone(isSuccess, isCanceled);
                m_bTestDoneCalled = true;
            }
        } catch (Throwable e) {
            handleThrowable(e);
        }
    }

    public void testAborted() {
        // Delegates to onBackPressed, so whatever back-key handling is in effect decides how the
        // abort ends.
        onBackPressed();
    }

    abstract public void internalOnTestCancel();

    @Override
    public void onTestCancelBackKey() {
        // Set before cancelling so the subclass cancel hook can read why it was cancelled.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public final void onTestCancel() {
        try {
            // The flag is set before the hook runs, so a hook that throws or calls onTestCancel
            // again cannot run twice.
            if (!m_bOnTestCancelledCalled) {
                m_bOnTestCancelledCalled = true;
                logSpecific("onTestCancel Called");
                internalOnTestCancel();
            } else {
                logSpecific("onTestCancel second call, ignoring");
            }
        } catch (Throwable e) {
            handleThrowable(e);
        }
    }

    abstract public void internalTestDone(boolean isSuccess, boolean isCanceled);

    @Override
    public void handleThrowable(Throwable e) {
        // The result is reported first. Logging and finish are then each guarded on their own, so
        // a failure in one does not skip the next.
        if (mDiagnosticsProxy != null) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Test Error"));
        } else {
            logSpecific("Diagnostics Proxy is null!");
        }
        logSpecific("Exception received in Test");
        try {
            logStackTrace(e.getStackTrace());
        } catch (Exception e2) {
            logSpecific("Exception in printing stacktrace");
        }


        try {
            finish();
        } catch (Exception e1) {
            logSpecific("Exception while finishing activity");
        }

    }

    public void initTestJsonDefault(String dictKey) {
        try {
            // Copies the current field value under the same key, keeping its type (int, boolean or
            // String). Keys outside these twelve store nothing.
            switch (dictKey) {
                case "testTitle":
                    m_jsonTestParams.put("testTitle", m_testTitleStr);
                    break;
                case "testInstructions":
                    m_jsonTestParams.put("testInstructions", m_testInsturcionsStr);
                    break;
                case "testParam01":
                    m_jsonTestParams.put("testParam01", m_testParam1);
                    break;
                case "testParam02":
                    m_jsonTestParams.put("testParam02", m_testParam2);
                    break;
                case "volumeLevel":
                    m_jsonTestParams.put("volumeLevel", m_volumeLevel);
                    break;
                case "volumeIncrease":
                    m_jsonTestParams.put("volumeIncrease", m_volumeIncrease);
                    break;
                case "askTitle":
                    m_jsonTestParams.put("askTitle", m_testAskTitle);
                    break;
                case "askDescription":
                    m_jsonTestParams.put("askDescription", m_testDescriptionStr);
                    break;
                case "passKey":
                    m_jsonTestParams.put("passKey", m_testPassKeyStr);
                    break;
                case "failKey":
                    m_jsonTestParams.put("failKey", m_testFailKeyStr);
                    break;
                case "timeout":
                    m_jsonTestParams.put("timeout", m_testTimeout);
                    break;
                case "alertTimeout":
                    m_jsonTestParams.put("alertTimeout", m_alertTimeout);
                    break;
            }


        } catch (JSONException jse) {
            // ignored: the default value is simply not stored
        }
    }

    public void initTestKey(String dictKey, JSONObject parameters) {
        // An absent key falls back to the field default instead of leaving the key unset.
        if (parameters.has(dictKey) == false) {
            initTestJsonDefault(dictKey);
            return;
        }
        try {

            String dicttemp = parameters.getString(dictKey);
            String tempKey2 = null;
            // Turns markup line breaks into newlines, e.g. "Press<br/>Next" becomes "Press\nNext";
            // getString also turns non-string values into text first.
            tempKey2 = dicttemp.replaceAll("<br/>", "\n");
            m_jsonTestParams.put(dictKey, tempKey2);

        } catch (Exception jse) {
            // ignored: the key keeps no value
        }
    }

    abstract public void internalOnTestStart(JSONObject parameters);

    /**
     * Empty hook that subclasses may override. onPause calls it on every pause that passes the
     * grace and interruption checks.
     */
    public void internalOnPause() {

    }


    @Override
    public void onPause() {
        logSpecific("onPause Called");

        // A pause within 1500 ms of onCreate is ignored unless the user-leave hint was seen. For
        // example, a pause at 800 ms goes straight to super.onPause, while one at 2000 ms is
        // handled.
        if (((System.currentTimeMillis() - m_nTestStartTime) >= 1500) || isOnUserLeaveHintCalled) {
            if (!m_bShouldIgnoreTestInterruptions) {
                try {

                    internalOnPause();

                    // The test is aborted only while the screen is interactive and the test is not
                    // marked done, so a pause caused by the screen turning off leaves it running.
                    if (!m_bBlockOnPauseBackKeyPressed) {
                        logSpecific("m_bBlockOnPauseBackKeyPressed dislabed");
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        boolean isInteractive = powerManager.isInteractive();

                        try {
                            logSpecific("Screen On: " + isInteractive + " m_bIsOnPauseCalledAfterTestDone is: " + m_bIsOnPauseCalledAfterTestDone);
                            if (m_bIsOnPauseCalledAfterTestDone == false) {
                                if (isInteractive == true) {
                                    testAborted();
                                }
                            }

                        } catch (Exception e) {
                            try {
                                logSpecific("Exception in onPause: " + e);

                            } catch (Exception e1) {
                                logSpecific("Exception in logging, onPause");
                            }
                        }

                        // After a resume, the done marker is cleared, so a later pause can abort
                        // again.
                        if (m_bResumeWasCalled == true) {
                            m_bResumeWasCalled = false;
                            m_bIsOnPauseCalledAfterTestDone = false;
                        }
                    }
                } catch (Throwable e) {
                    handleThrowable(e);
                }
            } else {
                logSpecific("Detected activity interruption - Ignoring! because m_bShouldIgnoreTestInterruptions == true");
            }
        }
        // Outside every try, so the framework's onPause always runs, as Activity requires.
        super.onPause();
    }

}
