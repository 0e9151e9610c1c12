/*
 * Runs an interactive voice-call diagnostic. On start it checks call permission, airplane mode and
 * whether there is a phone radio and SIM. It then registers a call-state listener, schedules a
 * global timeout, and depending on testParam05 shows a searchable contact list, shows a dial pad,
 * or dials a preset number. Calls go out through ACTION_CALL. An OFFHOOK followed by IDLE reads
 * the call log, asks the user to pass or fail, and arms an alert timer that fails the test if
 * nobody answers. The shared flags isCalled, eventFromCall, startCallTime and isCalling link call
 * events to pause, cancel and activity-result handling; internalTestDone and internalOnTestCancel
 * run cleanup before reporting and finishing.
 */
package com.dortatix.diagnostics.Connectivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.ResourcesLoader;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.common.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceCall extends com.dortatix.diagnostics.TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Set in internalOnTestStart; cleanup uses it together with callListener to unregister
     * call-state updates.
     */
    public TelephonyManager telMgr;
    /**
     * Read once at start; openContactList shows its hint toast only when this is not
     * SIM_STATE_ABSENT.
     */
    public int simState;
    public Object m_testParam3;

    /**
     * Static, so one executor is shared by all instances; it holds the Timeout task and is shut
     * down in cleanup.
     */
    public static ScheduledExecutorService timer = null;
    /**
     * Replaced on each DisplayTestMessage; it holds the testCancel task that fails the test when
     * the pass/fail prompt goes unanswered.
     */
    public static ScheduledExecutorService alertTimer = null;
    public Context ctx;

    public String toastparams = "";
    public Toast toast;
    public ArrayAdapter<String> adapter;
    public ListView list;

    // Store contacts values in these arraylist
    public final ArrayList<String> contacts = new ArrayList<>();
    /**
     * Maps each display name to the first phone number read for it; item clicks look the number up
     * by the text shown in the list.
     */
    public final HashMap<String, String> contactsPhoneNumber = new HashMap<>();

    public EndCallListener callListener;
    /**
     * -1 means no call has gone off-hook; OFFHOOK sets it to the current millis and IDLE resets
     * it, and onActivityResult only starts its fail countdown while it is -1.
     */
    public long startCallTime = -1;
    public int callDuration;
    /**
     * Set true on a list click and on OFFHOOK, and cleared on IDLE; it blocks the onActivityResult
     * countdown and decides the pause flag in internalOnPause.
     */
    public boolean eventFromCall = false;
    public int MinimumCallTime;
    public String defaultPhone;
    public TextView tvNumber;
    public String numberCall = "";
    /**
     * Set by makeCall; once true, internalOnTestCancel and internalOnPause do nothing, so the test
     * ends only through the listener or the timers.
     */
    public boolean isCalled = false;
    /**
     * Gates the askUser prompt in DisplayTestMessage; the listener sets it right after posting
     * that message.
     */
    public boolean showMessage = false;
    /**
     * Counts OFFHOOK events plus one for the first IDLE event; for example, the first IDLE gives 1
     * and a real call's OFFHOOK gives 2, and onActivityResult treats values of 1 or less as no
     * call made.
     */
    public int isCalling = 0;
    /**
     * Makes only the first IDLE callback add to isCalling.
     */
    public boolean isTestStarted = true;
    /**
     * Chooses CANCELED over ABORTED in internalOnTestCancel; set when a permission is missing.
     */
    public boolean isTestCanceled = false;

    @Override
    public void InitTestDefaultParams(){
        super.InitTestDefaultParams();
        m_testAskTitle          = getString(R.string.VoiceCall_test_askHeader);
        m_testDescriptionStr    = getString(R.string.VoiceCall_test_description);
        m_testParam1 			= getString(R.string.VoiceCall_toast1);
        m_testParam2 			= getString(R.string.VoiceCall_toast2);
        m_testParam3            = 5;
        m_testParam5            = 1;   //testParam05 - contact mode
        m_testTimeout 			= 60;
        m_alertTimeout			= 10;
    }

    @Override
    public void OverrideTestDefaultParams(JSONObject testParams){
        super.OverrideTestDefaultParams(testParams);
        initTestKey("testParam03", testParams);
        initTestKey("testParam04", testParams);
        initTestKey("testParam05", testParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    /**
     * Dial pad key handler. Call with an empty number shows "0" instead of dialing, call with
     * digits dials, delete drops one character, and any other button appends its label, so "12"
     * plus the "3" key gives "123".
     */
    public void buttonClick(View view){
        if (view.getId() == R.id.button_call) {
            if (numberCall == null || numberCall.isEmpty()) {
                numberCall = "0";
            } else {
                makeCall(numberCall);
            }
        } else if (view.getId() == R.id.button_delete) {
            numberCall = removeLastChar(numberCall);
        } else {
            numberCall += ((Button) view).getText();
        }
        tvNumber.setText(numberCall);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Swaps in the contact layout, shows the testParam01 hint, loads contacts off the main thread,
     * and wires the search filter and item clicks.
     */
    private void openContactList(){
        setContentView(R.layout.activity_voice_call);
        EditText editSearch = (EditText) findViewById(R.id.inputSearch);
        list = (ListView) findViewById(R.id.listView1);

        try {
            toastparams = m_jsonTestParams.getString("testParam01");
            toast = Toast.makeText(ctx, toastparams, Toast.LENGTH_LONG);
            if(simState != TelephonyManager.SIM_STATE_ABSENT){
                toast.show();
            }
        }catch(Exception ex) {  Logger.log("[VoiceCall] (openContactList) Exception: " + ex); }

        // The list field must already be assigned here, because onPostExecute attaches the adapter
        // to it.
        new LoadContactsAyscn().execute();

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int count, int after) {
                // The adapter is null until loading finishes, so any text typed before that is not
                // applied as a filter.
                if(adapter != null) {
                    adapter.getFilter().filter(cs.toString());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Capture ListView item click
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                try {
                    if(toast != null)
                        toast.cancel();
                } catch (Exception ex) {
                    Logger.log("[VoiceCall] (list.OnItemClickListener) Toast Exception: " + ex);
                }
                try {
                    // Reading the item from the adapter rather than from contacts keeps the
                    // position correct while a filter is active.
                    String itemValue    = adapter.getItem(position).toString();
                    eventFromCall = true;
                    // Marked before dialing; until IDLE clears it, it keeps onActivityResult from
                    // starting the fail countdown.
                    makeCall(contactsPhoneNumber.get(itemValue));

                }catch(Exception ex) {  Logger.log("[VoiceCall] (list.OnItemClickListener) Exception: " + ex); }
            }
        });
    }

    /**
     * Shows the dial pad even over the lock screen and keeps the screen on. Long-pressing 0
     * appends "+", and long-pressing delete clears the whole number.
     */
    private void OpenDialPad() {
        setContentView(R.layout.activity_dialpad);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ResourcesLoader rl = ResourcesLoader.GetInstance(this);
        Typeface font = rl.LoadFont("mce_icons_font.ttf");
        tvNumber        = (TextView) findViewById(R.id.tv_number);
        Button bt_delete = (Button) findViewById(R.id.button_delete);
        Button bt_call   = (Button) findViewById(R.id.button_call);
        Button num_0     = (Button) findViewById(R.id.button_num_0);
        bt_delete.setTypeface(font);
        bt_call.setTypeface(font);
        num_0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                numberCall += "+";
                tvNumber.setText(numberCall);
                return true;
            }
        });
        bt_delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberCall = "";
                tvNumber.setText(numberCall);
                return true;
            }
        });
    }

    /**
     * Null or empty input comes back unchanged; otherwise one character is dropped, so "123"
     * becomes "12".
     */
    private String removeLastChar(String s) {
        return (s == null || s.length() == 0)
                ? s
                : (s.substring(0, s.length() - 1));

    }

    /**
     * Runs on the main looper. It builds a two-button prompt and, when showMessage is set, asks
     * the user. It then arms alertTimer so an unanswered prompt ends as a timeout failure.
     */
    private void DisplayTestMessage(){
        new android.os.Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) { @Override public void mce_run() {
            try {
                // Button id "1" means pass and any other id means fail.
                JSONArray response = new JSONArray("[{\"caption\" : "+JSONObject.quote(m_jsonTestParams.getString("passKey"))+", \"id\" : \"1\"},{\"caption\" :"+JSONObject.quote(m_jsonTestParams.getString("failKey"))+", \"id\" : \"2\"}]");
                ResponseCallback callback = new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject selected) {
                        int id = 0;
                        try {
                            // If parsing fails, id stays 0, which counts as a failure like any id
                            // other than 1.
                            id = Integer.parseInt(selected.getString("id")); 	//parseInt, because the button ID comes as a string
                        } catch (Exception ex) {
                        }
                        boolean success = (id == 1);
                        internalTestDone(success, false);
                    }
                };
                if(showMessage) {
                    // askDescription is used as a format string with the single argument 1.
                    mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), String.format(m_jsonTestParams.getString("askDescription"), 1), "normal", response, callback, ctx);
                }
                // Creates a new executor on every call end, once the previous one is shut down.
                if (alertTimer != null) {
                    alertTimer.shutdownNow();
                }
                // The previous executor is shut down first, so only one testCancel is pending at a
                // time.
                alertTimer = Executors.newSingleThreadScheduledExecutor();
                try {
                    alertTimer.schedule(testCancel, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                } catch (Exception ex){
                    // Used when alertTimeout is missing or not an integer.
                    alertTimer.schedule(testCancel, 10, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                Logger.log("[VoiceCall] (DisplayTestMessage) Exception: " + e);
            }
        }});

    }

    /**
     * Missing setting defaults to 0, which reads as airplane mode off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    // End the Activity if Timeout, Call will not be End !!! and call this runnable to exit test
    public final Runnable Timeout = new MCERunnable(mThrowableHandler) {    @Override    public void mce_run() {
        internalTestDone(false, true);
    }}    ;

    /**
     * Armed by DisplayTestMessage; it gives the same failure outcome as Timeout.
     */
    public final Runnable testCancel = new MCERunnable(mThrowableHandler) {    @Override    public void mce_run() {
        internalTestDone(false, true);
    }}    ;

    // Add All contacts to list (LoadContactsAyscn)
    public class LoadContactsAyscn extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads phone rows sorted by display name. Rows with a null name and repeated names are
         * skipped, so a contact keeps its first number. It fills and returns the shared contacts
         * list itself.
         */
        @Override
        public ArrayList<String> doInBackground(Void... params) {
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            while (phones.moveToNext()) {
                String name =  phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                if(name != null && !contacts.contains(name)) {
                    contactsPhoneNumber.put(name, phoneNumber);
                    contacts.add(name);
                }
            }
            phones.close();
            return contacts;
        }
        @Override
        public void onPostExecute(ArrayList<String> theList) {
            super.onPostExecute(theList);
            // Each row uses the R.layout.text item layout; the adapter wraps the same list object
            // that was filled in the background.
            adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.text
                    , theList);
            list.setAdapter(adapter);
        }
    }

    /**
     * isCalled is set before the dialer starts, so the pause this causes does not clean up the
     * test. If the intent fails to start, the failure is only logged.
     */
    private void makeCall(String number) {
        isCalled = true;
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        }catch(Exception ex) {  Logger.log("[VoiceCall] (makeCall) Exception: "+ ex);      }
    }

    /**
     * Without READ_CALL_LOG, callDuration keeps its old value. Otherwise loadInBackground runs the
     * query synchronously on the calling thread, and the duration (in seconds) is taken from the
     * first row in the provider's default order.
     */
    private void getCallDuration() {
        if (!hasCallLogsPermission()) {
            Logger.log("[VoiceCall] (getCallDuration) missing call logs permission");
            return;
        }
        Cursor callCursor = new CursorLoader(getApplicationContext(),
                CallLog.Calls.CONTENT_URI, null, null, null, null).loadInBackground();
        int duration = callCursor.getColumnIndex(CallLog.Calls.DURATION);
        if (callCursor.moveToNext()) {
            callDuration = callCursor.getInt(duration);
        }
        callCursor.close();
    }

    @Override
    public void onBackPressed() {
        // The back key cancels with this message through the base onTestCancel, which
        // internalOnTestCancel ignores once a call was placed.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestCancelBackKey(){
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    // Listener for call state changes.
    public class EndCallListener extends PhoneStateListener {
        private EndCallListener() {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    startCallTime = System.currentTimeMillis();
                    eventFromCall = true;
                    isCalling++;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    if(isTestStarted) {
                        isTestStarted = false;
                        isCalling++;
                    }
                    // startCallTime is positive only after an OFFHOOK, so an IDLE with no call
                    // before it neither reads the log nor prompts.
                    if(startCallTime > 0) {
                        getCallDuration();
                    }
                    if(startCallTime > 0) {
                        DisplayTestMessage();
                        showMessage = true;
                    }
                    // Resetting here keeps a later IDLE from prompting a second time for the same
                    // call.
                    startCallTime = -1;
                    eventFromCall = false;

                    break;

                case TelephonyManager.CALL_STATE_RINGING:

                    break;
            }
        }
    }

    /**
     * A null network info, or one that is not connected, gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        boolean result = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            result = true;
        }
        return result;
    }

    private boolean hasCallPermission()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCallLogsPermission()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasContactsPermission()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Acts only while no call has been placed. The pause flag is set before done so the base pause
     * handling treats the test as finished.
     */
    @Override
    public void internalOnTestCancel()
    {
        if(!isCalled) {
            cleanup();
            m_bIsOnPauseCalledAfterTestDone = true;
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(isTestCanceled ? Results.CANCELED : Results.ABORTED).reason(m_cancelMsg));
            finish();
        }
    }

    @Override
    public void internalOnTestStart(JSONObject testParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(testParams);

        if(!hasCallPermission())
        {
            m_cancelMsg = "Missing Permission";
            isTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        int phoneType = -1;
        String lineNumber = null;
        telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneType  = telMgr.getPhoneType();
        try {
            // Stays null if this throws; the null is then checked together with the SIM state.
            lineNumber = telMgr.getLine1Number();
        } catch (Exception ex) {
            Logger.log("[VoiceCall] (internalOnTestStart) failed to get lineNumber " + ex);
        }
        simState = telMgr.getSimState();
        // Airplane mode ends the test as CANCELED before any call-state listener or timer is set
        // up.
        if (isAirplaneModeOn(this)){
            if(toast != null)
                toast.cancel();
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Airplane mode is active."));
            finish();
            return;
        }
        // Ends the test when there is no phone radio, or when both the line number and the SIM are
        // missing; an absent SIM with a line number present still goes on.
        if(phoneType == TelephonyManager.PHONE_TYPE_NONE || (lineNumber == null && simState ==  TelephonyManager.SIM_STATE_ABSENT) ){
            if(toast != null)
                toast.cancel();
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Network not found (please make sure a valid SIM is inserted)."));
            finish();
            return;
        }

        // Registered before any call can be placed so that OFFHOOK and IDLE are seen; the global
        // timeout falls back to 60 seconds.
        callListener = new EndCallListener();
        telMgr.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

        timer = Executors.newSingleThreadScheduledExecutor();
        try {
            timer.schedule(
                    Timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception ex){
            timer.schedule(Timeout, 60, TimeUnit.SECONDS);
        }
        try{
            // Falls back to 5 seconds, matching the m_testParam3 default.
            MinimumCallTime = m_jsonTestParams.getInt("testParam03");
        }catch (Exception ex){
            MinimumCallTime = 5;
        }
        try{
            defaultPhone = m_jsonTestParams.getString("testParam04");
        }catch (Exception ex){
        }

        int contactMode = 0;
        try{
            contactMode = m_jsonTestParams.getInt("testParam05");
        }catch (Exception ex){
            contactMode = 1;
        }

        // Only contact mode 1 needs READ_CONTACTS. Modes 2 and 3 go ahead, and any other value
        // shows no UI and waits for the timeout.
        if(contactMode == 1 && !hasContactsPermission())
        {
            m_cancelMsg = "Missing Permission";
            isTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        switch (contactMode){
            case 1:
                //open contact list
                openContactList();
                break;
            case 2:
                //open dialpad
                OpenDialPad();
                break;
            case 3:
                DialPredefinedNumber();
                break;
            default:
                break;
        }
    }

    private void DialPredefinedNumber(){
        makeCall(defaultPhone);
    }

    /**
     * Each step checks for null first. Nulling callListener makes a second cleanup skip
     * unregistering, while shutdownNow and cancel may be repeated.
     */
    private void cleanup(){
        if (timer != null){
            timer.shutdownNow();
        }
        if (alertTimer != null){
            alertTimer.shutdownNow();
        }
        if (toast != null){
            toast.cancel();
        }
        if (telMgr != null && callListener != null){
            telMgr.listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
        if (callListener != null){
            callListener = null;
        }
    }

    @Override
    public void internalTestDone(boolean bIsPass, boolean bIsTimeOut){
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        if (bIsPass) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success"));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.FAIL).reason(bIsTimeOut ? "Timeout" : "Test Failed"));
        }
        finish();
    }

    @Override
    public void internalOnPause() {
        if(!isCalled) {
            cleanup();
            if (eventFromCall) {
                m_bIsOnPauseCalledAfterTestDone = true;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("[VoiceCall][onActivityResult]: requestCode: " + requestCode + " resultCode: " + resultCode);

        // The countdown runs only for request 4321 with RESULT_CANCELED (0), when no call went
        // off-hook and no call event is pending, and isCalling is still 1 or less.
        if (requestCode == 4321 && startCallTime == -1 && !eventFromCall && resultCode == 0 && isCalling <= 1)
        {
            Logger.log("[VoiceCall][onActivityResult]: starting timer to check if test failed");
            // Waits 3 seconds, ticking every second with nothing done per tick, so a late OFFHOOK
            // can still raise isCalling.
            CountDownTimer myCountDownTimer = new CountDownTimer(3000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // For example, an OFFHOOK within the 3 seconds raises isCalling from 1 to 2
                    // and prevents the failure; otherwise the test fails without the timeout
                    // reason.
                    if(isCalling <=1 )
                    {
                        internalTestDone(false, false);
                    }
                }
            };
            myCountDownTimer.start();
        }
    }
}
