/*
 * Runs an interactive diagnostic that walks the user through pressing a configured sequence of
 * physical device buttons and reports pass, fail or abort to mDiagnosticsProxy.
 * internalOnTestStart reads the JSON parameters into a list of display names and a parallel list
 * of button codes, and sizes four parallel boolean arrays. It then schedules a timeout, registers
 * a screen-off receiver for the power button and shows the first step. Key events, the screen-off
 * receiver, onUserLeaveHint and the on-screen Fail and No button views mark positions and advance
 * numOfCurrentButton, and updateInstruction shows the current button or ends the test.
 * internalTestDone reports once, then shuts the timer, unregisters the receiver and finishes the
 * activity.
 */
package com.dortatix.diagnostics.KeyPadTests;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class KeypadPhysicalButtonsTest extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Set in onCreate and used for toasts and for registering and unregistering the receiver, so
     * onCreate must run before internalOnTestStart.
     */
    public static Context ctx = null;

    public PowerManager.WakeLock m_wakelock = null;
    /**
     * When true, a single Fail ends the whole test at once; read from testParam02, defaulting to
     * true.
     */
    public boolean m_testParam2 = false;
    /**
     * Once power has been accepted at its own step, later screen-off broadcasts are ignored
     * entirely.
     */
    public boolean m_bPowerIsPressed = false;
    /**
     * Equals the number of names in keysArray and sizes the four boolean arrays below.
     */
    public int NUMBER_OF_MAX_PRESSED_BUTTONS;
    /**
     * These four arrays are indexed by position in the sequence: recognized, user chose "No
     * button", key absent on the device, and marked failed.
     */
    public boolean[] keyPressed;
    public boolean[] missedKeys;
    public boolean[] missedKeysAuto;
    public boolean[] failedKeys;
    /**
     * Display names, where keysArray[i] names the button whose code is buttonsOrder[i].
     */
    public String[] keysArray;
    /**
     * Index of the step now shown; every input path advances it, and reaching
     * NUMBER_OF_MAX_PRESSED_BUTTONS ends the test through updateInstruction.
     */
    public int numOfCurrentButton = 0;
    public boolean testFailed = false;
    /**
     * Guards internalTestDone so that only its first call reports a result.
     */
    public boolean terminated = false;
    /**
     * Single-thread scheduler created at each test start and shut down in cleanup, which also
     * drops a pending timeout.
     */
    public static ScheduledExecutorService timer;
    public boolean bTestFinished = false;
    public ImageView deviceImage;
    /**
     * Button code per position, 0 Back through 8 Power as labelled in updateInstruction's switch.
     */
    public int[] buttonsOrder;
    public TextView buttomIns;
    public Button fail, skip;
    public Toast toast;
    public TextView update;
    /**
     * Denominator of the progress counter: the total minus the keys the device lacks.
     */
    public int remainButtons;
    /**
     * Created on the main thread in onCreate; any message makes it run updateInstruction there,
     * which lets terminateUpdate hand UI work back from another thread.
     */
    public Handler handler;

    /**
     * Once set, Fail, No button and the D-pad shortcuts are ignored.
     */
    public boolean isTestFinish=false;

    /**
     * Scheduled on timer at test start; a failing call flagged as a timeout makes internalTestDone
     * report the reason "Timeout".
     */
    public Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            internalTestDone(false, true);
        }
    };

    /**
     * Marks the current position failed and advances, then asks the handler to refresh the step on
     * its own thread.
     */
    public Runnable terminateUpdate = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            failedKeys[numOfCurrentButton] = true;
            numOfCurrentButton++;
            testFailed = true;
            // With m_testParam2 set, one failure ends the test; otherwise only running past the
            // last position does.
            if (m_testParam2) {
                finishTest();
            }
            if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                finishTest();
            }

            handler.sendEmptyMessage(0);
        }
    };


    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.keypad_physical_test_header);
        m_testInsturcionsStr = getString(R.string.keypad_physical_test_instructions);
    }

    /**
     * Lists the names to report as failed. Before the current index, it includes only positions
     * where b is true. From the current index on, it includes every position neither pressed nor
     * auto-missed. For example, with names "Home Key, Back Key, Menu Key", index 1, failedKeys[0]
     * true and nothing pressed, it returns "Home Key, Back Key, Menu Key, ". Earlier positions
     * skipped with No button are left out. internalTestDone trims the trailing separator.
     */
    public String NotPressedButtons(boolean[] b) {
        String keys = "";
        for (int i = 0; i < numOfCurrentButton; i++) {
            if (b[i]) {
                keys += keysArray[i] + ", ";
            }
        }
        for (int i = numOfCurrentButton; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
            if (!keyPressed[i] && !missedKeysAuto[i]) {
                keys += keysArray[i] + ", ";
            }
        }
        return keys;
    }

    /**
     * Both texts share one try, so a missing testTitle also leaves the instructions unchanged, and
     * any exception keeps the current texts.
     */
    public void OverrideTexts() {
        try {
            ((TextView) findViewById(R.id.physicalButtonkKeyPadHeader)).setText(m_jsonTestParams.getString("testTitle"));
            ((TextView) findViewById(R.id.physicalButtonkeyPadInstuctionsK)).setText(m_jsonTestParams.getString("testInstructions"));

        } catch (Exception e) {
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keypad_physical_button_test);

        m_bBlockOnPauseBackKeyPressed = true;

        ctx = this;

        // A failure to load the icon is logged, and the screen carries on without it.
        try {
            ImageView iv = (ImageView) this.findViewById(R.id.displayIconPhysicalButtonKeypad);
            SvgDrawable svg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconkeypad.svg");
            iv.setImageDrawable(svg.toDrawable());
            iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Logger.error("[KeypadPhysicalButtonsTest] (OnCreate) layout Exception: " + e);
        }


        buttomIns = (TextView) this.findViewById(R.id.ask_the_user);

        update = (TextView) findViewById(R.id.update);
        fail = (Button) this.findViewById(R.id.fail_button);
        skip = (Button) this.findViewById(R.id.no_button);
        deviceImage = (ImageView) this.findViewById(R.id.displayIconPhysicalButtonKeypad2);


        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateInstruction();
            }
        };

        // Tells the proxy that the activity can now receive the start call.
        mDiagnosticsProxy.ready();

    }

    /**
     * Shows the illustration for one button; on a load error it logs, and the previous image
     * stays.
     */
    private void changeButtonSVG(String svgID) {
        try {
            SvgDrawable svg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice(svgID);
            deviceImage.setImageDrawable(svg.toDrawable());
            deviceImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Logger.error("[KeypadPhysicalButtonsTest] (changeButtonSVG) Exception: " + e);
        }
    }

    /**
     * Power presses are detected through the screen-off broadcast rather than onKeyDown. The wake
     * lock flags turn the screen back on and keep it on briefly after release.
     */
    public BroadcastReceiver powerButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (!m_bPowerIsPressed) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    m_wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TEST");
                    m_wakelock.acquire();//lock the wakelock

                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // When power is the current step, it is marked and the sequence advances;
                    // otherwise checkedButton records it at a later position.
                    if (buttonsOrder[numOfCurrentButton] == 8) {
                        m_bPowerIsPressed = true;
                        keyPressed[numOfCurrentButton] = true;
                        numOfCurrentButton++;

                        // This check uses >, so when the index merely reaches the count,
                        // updateInstruction's else branch is what calls finishTest.
                        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }
                        updateInstruction();
                    } else {
                        checkedButton(8);
                    }

                    // The lock is released right away; ON_AFTER_RELEASE keeps the screen lit for a
                    // moment afterwards.
                    finishWakeLocker();
                }
            }
        }
    };

    /**
     * Records a button pressed out of turn. It scans from the current position to the end and
     * marks every unpressed position with that code, then shows a toast and refreshes the counter
     * without advancing. updateInstruction later skips those positions. For example, with order
     * 7,3,0 at index 0, pressing Back marks position 2, and after Home and Camera that step is
     * skipped. Positions before the current index are not scanned.
     */
    public void checkedButton(int button) {
        int i = numOfCurrentButton;
        while (i < keyPressed.length) {
            if (button == buttonsOrder[i]) {
                if (!keyPressed[i]) {
                    keyPressed[i] = true;

                    // Cancels the previous toast so that quick presses replace it instead of
                    // queuing.
                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(ctx, "Pressing the " + keysArray[i] + " was recognized", Toast.LENGTH_SHORT);
                    toast.show();

                    updateUI();

                }
            }
            i++;
        }


    }

    public void finishWakeLocker() {
        if (m_wakelock != null) {
            m_wakelock.release();
        }
    }

    /**
     * Sets the finished flag and folds any failed position into testFailed before reporting.
     * Repeated calls are absorbed by the terminated guard in internalTestDone.
     */
    private void finishTest() {
        isTestFinish = true;

        for (int i = 0; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
            if (failedKeys[i] == true) {
                testFailed = true;
            }
        }
        if (testFailed) {
            internalTestDone(false, false);
        } else {
            internalTestDone(true, false);
        }
    }

    /**
     * Marks Camera (3) and Search (5) positions as auto-missed when KeyCharacterMap reports that
     * the device lacks the key, and returns how many were marked. With the default order on a
     * device that has neither key, it returns 2, so remainButtons becomes 9 - 2 = 7.
     */
    private int checkTheNoButtons() {
        int c = 0;
        boolean hasCamera = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
        boolean hasSearch = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);

        if (!hasCamera) {
            for (int i = 0; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
                if (buttonsOrder[i] == 3) {
                    missedKeysAuto[i] = true;
                    c = c + 1;
                }
            }
        }
        if (!hasSearch) {
            for (int i = 0; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
                if (buttonsOrder[i] == 5) {
                    missedKeysAuto[i] = true;
                    c = c + 1;
                }
            }
        }
        return c;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (deviceImage == null){
            finish();
        }

        if (hasFocus) {

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = (int) (size.y * 0.25);

            if (deviceImage != null) {
                deviceImage.getLayoutParams().height = width;
                deviceImage.getLayoutParams().width = width;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When returning to the activity after every position is done, it ends the test unless a
     * result has already been reported, then refreshes the step.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
            if(m_bIsOnPauseCalledAfterTestDone == false){
                bTestFinished = true;
                finishTest();
            }
        }

        updateInstruction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is accepted but has no items, and selections are consumed.
        return true;
    }


    /**
     * Counts the positions that are pressed or marked No button, not counting auto-missed ones or
     * failed ones, and shows it with the current name. For example, "Back Key (3/7)" means 3 of 7
     * available buttons are done.
     */
    public void updateUI() {
        int c = 0;
        for (int i = 0; i < NUMBER_OF_MAX_PRESSED_BUTTONS; i++) {
            if ((keyPressed[i] || missedKeys[i]) && !missedKeysAuto[i]) {
                c = c + 1;
            }
        }
        update.setText(keysArray[numOfCurrentButton] + " (" + c + "/" + remainButtons + ")");
    }

    /**
     * Stops the timeout and unregisters the receiver. unregisterReceiver throws when the receiver
     * is not registered, so that error is logged rather than propagated.
     */
    private void cleanup() {
        if (timer != null) {
            timer.shutdownNow();
        }
        try {
            ctx.unregisterReceiver(powerButtonReceiver);
        } catch (Exception e) {
            Logger.error("[KeypadPhysicalButtonsTest] (cleanup) failed to unregister receiver " + e);
        }
    }

    /**
     * Moves to the next step that still needs input. It shows the illustration for the current
     * code, with unknown codes keeping the previous image. If that position is already pressed or
     * auto-missed, it advances and recurses, skipping a run of such positions; otherwise it
     * refreshes the counter. Past the last position it ends the test. Recursion depth is bounded
     * by the number of positions.
     */
    private void updateInstruction() {

        String svgID = "";

        if (numOfCurrentButton < NUMBER_OF_MAX_PRESSED_BUTTONS) {
            switch (buttonsOrder[numOfCurrentButton]) {
                case 0://Back
                    svgID = "ill_physical_back.svg";
                    changeButtonSVG(svgID);
                    break;
                case 1://Volume_UP
                    svgID = "ill_physical_volume_up.svg";
                    changeButtonSVG(svgID);
                    break;
                case 2://Volume_Down
                    svgID = "ill_physical_volume_down.svg";
                    changeButtonSVG(svgID);
                    break;
                case 3://Camera
                    svgID = "ill_physical_camera.svg";
                    changeButtonSVG(svgID);
                    break;
                case 4://Menu
                    svgID = "ill_physical_menu.svg";
                    changeButtonSVG(svgID);
                    break;
                case 5://Search
                    svgID = "ill_physical_search.svg";
                    changeButtonSVG(svgID);
                    break;
                case 6://Recent_Apps
                    svgID = "ill_physical_recent_apps.svg";
                    changeButtonSVG(svgID);
                    break;
                case 7://Home
                    svgID = "ill_physical_home.svg";
                    changeButtonSVG(svgID);
                    break;
                case 8://Power
                    svgID = "ill_physical_power.svg";
                    changeButtonSVG(svgID);
                    break;

                default:
                    break;
            }

            if (keyPressed[numOfCurrentButton] == true || missedKeysAuto[numOfCurrentButton] == true) {
                numOfCurrentButton++;
                updateInstruction();
            } else {
                updateUI();
            }
        } else {
            finishTest();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Leaving the activity while Home (7) or Recent Apps (6) is the current step counts that
     * button as pressed. Because bTestFinished is cleared just before the check, the activity is
     * brought back whenever buttonsOrder exists, and onRestart then refreshes the step.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        bTestFinished = false;

        if (buttonsOrder != null) {
            if (buttonsOrder.length > numOfCurrentButton) {
                if (buttonsOrder[numOfCurrentButton] == 7 || buttonsOrder[numOfCurrentButton] == 6) {
                    keyPressed[numOfCurrentButton] = true;
                    numOfCurrentButton++;
                }
            }

            if (!bTestFinished) {
                bringAppToFront();
            }
        }
    }

    /**
     * Relaunches this activity through a PendingIntent; CLEAR_TOP with SINGLE_TOP reuses the
     * existing instance instead of stacking a new one.
     */
    private void bringAppToFront() {
        Intent appIntent = new Intent(getApplicationContext(), KeypadPhysicalButtonsTest.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
        try {
            intent.send();
        } catch (Exception e) {
            Logger.error("[KeypadPhysicalButtonsTest] (bringAppToFront) failed to bring app to front Exception: " + e);
        }
    }


    /**
     * Cancels the test with an ABORTED result. onKeyDown consumes Back except when Back is the
     * current step and already marked, where it calls super.onKeyDown.
     */
    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {

            case KeyEvent.KEYCODE_HOME://HOME
                if (buttonsOrder != null) {
                    if (!keyPressed[numOfCurrentButton]) {
                        if (buttonsOrder[numOfCurrentButton] == 7) {
                            keyPressed[numOfCurrentButton] = true;
                            numOfCurrentButton++;

                            if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                                finishTest();
                            }
                            updateInstruction();
                        }
                        // Returning false leaves Home unconsumed, so the system still handles it.
                        return false;
                    }
                }

                break;

            case KeyEvent.KEYCODE_CAMERA://Camera
                if (buttonsOrder != null) {
                    if (buttonsOrder[numOfCurrentButton] == 3) {
                        keyPressed[numOfCurrentButton] = true;
                        numOfCurrentButton++;

                        if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                            finishTest();
                        }
                        updateInstruction();
                    } else {
                        checkedButton(3);
                    }
                }
                break;

            case KeyEvent.KEYCODE_BACK:

                if (buttonsOrder != null) {
                    if (buttonsOrder[numOfCurrentButton] == 0) {
                        if (keyPressed[numOfCurrentButton]) {
                            return super.onKeyDown(keycode, e);
                        } else {
                            keyPressed[numOfCurrentButton] = true;
                            numOfCurrentButton++;

                            if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                                finishTest();
                            }

                            updateInstruction();
                        }
                    } else {
                        checkedButton(0);
                    }
                }
                break;
            case KeyEvent.KEYCODE_SEARCH://Search
                if (buttonsOrder != null) {
                    if (!keyPressed[numOfCurrentButton]) {
                        if (buttonsOrder[numOfCurrentButton] == 5) {
                            keyPressed[numOfCurrentButton] = true;
                            numOfCurrentButton++;
                            // Search and Menu use >= here, so finishTest may run twice in a row;
                            // only the first call reports.
                            if (numOfCurrentButton >= NUMBER_OF_MAX_PRESSED_BUTTONS) {
                                finishTest();
                            }
                            updateInstruction();
                        } else {
                            checkedButton(5);
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_MENU://Menu
                if (buttonsOrder != null) {
                    if (!keyPressed[numOfCurrentButton]) {
                        if (buttonsOrder[numOfCurrentButton] == 4) {
                            keyPressed[numOfCurrentButton] = true;
                            numOfCurrentButton++;
                            if (numOfCurrentButton >= NUMBER_OF_MAX_PRESSED_BUTTONS) {
                                finishTest();
                            }
                        }
                        // Menu refreshes the step whether or not it was the current one.
                        updateInstruction();
                    }
                }
                break;
            case KeyEvent.KEYCODE_APP_SWITCH://Recent_Apps
                if (buttonsOrder != null) {
                    if (!keyPressed[numOfCurrentButton]) {
                        if (buttonsOrder[numOfCurrentButton] == 6) {
                            keyPressed[numOfCurrentButton] = true;
                            numOfCurrentButton++;

                            if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                                finishTest();
                            }
                            updateInstruction();
                        }
                        // As with Home, Recent Apps is left unconsumed for the system.
                        return false;
                    }
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_UP://Volume_UP

                if (buttonsOrder != null) {
                    if (!keyPressed[numOfCurrentButton]) {
                        if (buttonsOrder[numOfCurrentButton] == 1) {
                            keyPressed[numOfCurrentButton] = true;
                            numOfCurrentButton = numOfCurrentButton + 1;

                            if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                                finishTest();
                            }
                            updateInstruction();
                        } else {
                            checkedButton(1);
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN://Volume_Down
                if (buttonsOrder != null) {
                    if (!keyPressed[numOfCurrentButton]) {
                        if (buttonsOrder[numOfCurrentButton] == 2) {
                            keyPressed[numOfCurrentButton] = true;
                            numOfCurrentButton++;

                            if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                                finishTest();
                            }
                            updateInstruction();
                        } else {
                            checkedButton(2);
                        }
                    }
                }
                break;

        }

        // D-pad left and right act as keyboard shortcuts for the on-screen Fail and "No button"
        // buttons, until the test has finished.
        if (buttonsOrder != null && !isTestFinish) {
            // D-pad left acts like Fail: it marks the position, advances without going past the
            // count, and ends the test at once when m_testParam2 is set.
            if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {

                failedKeys[numOfCurrentButton] = true;

                if (numOfCurrentButton != NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    numOfCurrentButton = numOfCurrentButton + 1;
                }

                testFailed = true;

                if (m_testParam2) {
                    finishTest();
                } else {
                    if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                        finishTest();
                    } else {
                        updateInstruction();
                    }
                }
            }//KEYCODE_DPAD_LEFT -- fail

            // D-pad right acts like No button: it marks the position as missed and advances.
            if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                missedKeys[numOfCurrentButton] = true;

                numOfCurrentButton = numOfCurrentButton + 1;

                if (numOfCurrentButton > NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    finishTest();
                } else {
                    updateInstruction();
                }

            }//KEYCODE_DPAD_RIGHT -- no button
        }

        // All other keys, including the D-pad, are consumed.
        return true;
    }

    @Override
    public void internalOnTestStart(JSONObject json) {

        InitTestDefaultParams();

        OverrideTestDefaultParams(json);

        OverrideTexts();

        m_cancelMsg = "";

        // Registered here and unregistered in cleanup.
        ctx.registerReceiver(powerButtonReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        m_bIsOnPauseCalledAfterTestDone = false;
        // A new scheduler for every start. The timeout defaults to 120 seconds when "timeout" is
        // missing or not an integer.
        timer = Executors.newSingleThreadScheduledExecutor();

        try {
            m_testTitleStr = json.getString("testTitle");
        } catch (Exception e) {
            m_testTitleStr = "Physical Buttons Test";
        }

        ((TextView) findViewById(R.id.physicalButtonkKeyPadHeader)).setText(m_testTitleStr);

        try {
            m_testInsturcionsStr = m_jsonTestParams.getString("testInstructions");
        } catch (Exception e) {
            m_testInsturcionsStr = "Press the device physical button below.\nNote: at any time you can press any physical button to recognize it automatically.";
        }

        ((TextView) findViewById(R.id.physicalButtonkeyPadInstuctionsK)).setText(m_testInsturcionsStr);

        try {
            timer.schedule(testTimerRunnable, json.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            timer.schedule(testTimerRunnable, 120, TimeUnit.SECONDS);
        }

        // The default names line up with the default codes below: Home 7, Camera 3, Back 0, Recent
        // Apps 6, Menu 4, Power 8, Search 5, Volume Up 1, Volume Down 2.
        String p = "Home Key, Camera Key, Back Key, Recent App Key, Menu Key, Power Button, Search Key, Volume Up, Volume Down";
        try {
            p = json.getString("testParam01");
        } catch (Exception e) {
        }

        try {
            m_testParam2 = json.getBoolean("testParam02");
        } catch (Exception e) {
            m_testParam2 = true;
        }

        try {
            buttomIns.setText(json.getString("testParam04"));
        } catch (Exception e) {
            buttomIns.setText("Select from the below if pressing the button does not work");
        }

        try {
            fail.setText(json.getString("testParam05"));
        } catch (Exception e) {
            fail.setText("Fail");
        }

        try {
            skip.setText(json.getString("testParam06"));
        } catch (Exception e) {
            skip.setText("No button");
        }


        String keypadOrder = "7,3,0,6,4,8,5,1,2";
        try {
            keypadOrder = json.getString("testParam07");
        } catch (Exception e) {
        }

        // A limit of 10 yields at most ten entries, with any remainder left in the last one. A
        // non-numeric entry makes Integer.parseInt throw out of this method.
        String[] keypadIndecies = keypadOrder.split(",", 10);
        buttonsOrder = new int[keypadIndecies.length];
        for (int i = 0; i < keypadIndecies.length; i++) {
            buttonsOrder[i] = Integer.parseInt(keypadIndecies[i]);
        }

        // Names must be separated by exactly ", ". Their count sets NUMBER_OF_MAX_PRESSED_BUTTONS,
        // and buttonsOrder is indexed up to that count.
        keysArray = p.split(", ", 10);

        NUMBER_OF_MAX_PRESSED_BUTTONS = keysArray.length;

        missedKeys = new boolean[NUMBER_OF_MAX_PRESSED_BUTTONS];
        missedKeysAuto = new boolean[NUMBER_OF_MAX_PRESSED_BUTTONS];
        failedKeys = new boolean[NUMBER_OF_MAX_PRESSED_BUTTONS];
        keyPressed = new boolean[NUMBER_OF_MAX_PRESSED_BUTTONS];

        // checkTheNoButtons also fills missedKeysAuto, so it must run before the first
        // updateInstruction.
        remainButtons = NUMBER_OF_MAX_PRESSED_BUTTONS - checkTheNoButtons();

        // Skips any leading auto-missed positions and shows the first button.
        updateInstruction();

    }

    /**
     * Click handler for the Fail and No button views, which are told apart by their tag, "Fail" or
     * "noButton". Fail marks the current position failed and advances without passing the count;
     * it ends the test immediately when m_testParam2 is set and otherwise at the last position. No
     * button marks the position missed and advances, ending at the last position. Such skipped
     * positions are not listed in the failure reason.
     */
    public void testResult(View view) {

        if (view != null) {

            String button = view.getTag().toString();

            if (button.equals("Fail") && !isTestFinish) {
                failedKeys[numOfCurrentButton] = true;

                if (numOfCurrentButton != NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    numOfCurrentButton = numOfCurrentButton + 1;
                }

                testFailed = true;

                if (m_testParam2) {
                    finishTest();
                    isTestFinish=true;
                } else {
                    if (numOfCurrentButton >= NUMBER_OF_MAX_PRESSED_BUTTONS) {
                        finishTest();
                        isTestFinish=true;
                    } else {
                        updateInstruction();
                    }
                }
            }
            if (button.equals("noButton") && !isTestFinish) {

                missedKeys[numOfCurrentButton] = true;

                numOfCurrentButton = numOfCurrentButton + 1;

                if (numOfCurrentButton >= NUMBER_OF_MAX_PRESSED_BUTTONS) {
                    isTestFinish=true;
                    finishTest();
                } else {
                    updateInstruction();
                }
            }

        }

    }

    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalTestDone(boolean passTest, boolean isTimeoutCall) {

        // Only the first call reports. A timeout reports "Timeout" alone, without the general FAIL
        // below.
        if (!terminated) {
            terminated = true;

            m_bIsOnPauseCalledAfterTestDone = true;

            String buttons = "";
            if (!passTest) {
                buttons = NotPressedButtons(failedKeys);
                if (isTimeoutCall) {
                    mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason("Timeout"));
                }
            }

            if (passTest) {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
            } else if (!isTimeoutCall) {
                Log.d("MCELog", buttons);
                // Drops the trailing separator, so "Home Key, Back Key, " becomes "Home Key, Back
                // Key".
                if (buttons.endsWith(", "))
                    buttons = buttons.substring(0, buttons.length() - 2);
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason("Test Failed buttons not pressed: " + buttons));
                Log.d("MCELog", "Test Failed buttons not pressed: " + buttons);
            }
            // Stops the timer and receiver before closing, so neither outlives the reported
            // result.
            cleanup();
            finish();
        }

    }

}
