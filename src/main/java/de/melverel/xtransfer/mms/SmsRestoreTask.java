/*
 * Restores text messages from a backup file on a background thread, then hands off to an MMS
 * restorer when an mms.json file sits beside the backup. onPreExecute stores the task in task,
 * reads the saved default SMS package and may open a role request or the default-app screen,
 * cancelling itself when it does. restoreSms parses the file into a flat list of key/value entries
 * and collects six fields per message into the number, read, time, body, status and type fields.
 * Each completed message is inserted through SMSReceiver.insertSms unless a stored message has the
 * same date. Progress and the final outcome go to EngineExport.WTG_xfer_on_import_data_status
 * under category 3.
 */
package de.melverel.xtransfer.mms;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.AppContext;
import de.melverel.xtransfer.util.ConfigStore;
import de.melverel.xtransfer.util.DebugLog;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.support.SMSReceiver;
import de.melverel.xtransfer.support.SetDefaultMessageAppActivity;
import de.melverel.xtransfer.support.SmsBackupParser;
import de.melverel.xtransfer.support.SmsBuffer;
import de.melverel.xtransfer.support.SmsEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import wtg.common.EngineExport;

public class SmsRestoreTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Set to this in onPreExecute, so both onPreExecute and restoreSms cancel through it.
     */
    public AsyncTask<Void, Integer, Void> task = null;
    /**
     * Messages expected in the backup; a value of zero makes restoreSms report failure and cancel.
     */
    public int totalSms = 0;
    public InputStream inputStream = null;
    public File file;
    public String defaultSmsPackage = "";
    /**
     * Fields of the message being built; they survive across loop iterations and are reset to null
     * once a message is handled.
     */
    public String number, time, read, body, status, type;
    public String filePath;
    /**
     * One buffer shared by every insertSms call of this task.
     */
    public SmsBuffer smsBuffer;
    /**
     * Only read on devices below Android Q, where true skips the default-app prompt.
     */
    public boolean skipDefaultCheck;

    /**
     * Only stores its arguments; the file is opened later in restoreSms.
     */
    public SmsRestoreTask(String filePath, boolean skipDefaultCheck) {
        smsBuffer = new SmsBuffer();
        this.filePath = filePath;
        this.skipDefaultCheck = skipDefaultCheck;

    }

    @Override
    public Void doInBackground(Void... param) {
        DebugLog.log("SMS -  doInBackground", "sms restore - starts");
        restoreSms();
        DebugLog.log("SMS -  doInBackground", "sms restore - ends");

        return null;
    }


    /**
     * Runs on the worker thread and reports failure, whether from a zero count or from any
     * exception, through the same status call with false and zeros.
     */
    public void restoreSms() {
        Cursor cursor = null;
        try {

            file = new File(filePath);
            SmsBackupParser parser = new SmsBackupParser();
            inputStream = new FileInputStream(file);
            DebugLog.log("SMS -  restoreSMS", "File path - " + file);
            // The "sms" parse yields one key/value entry per field, so 21 entries give totalSms 3,
            // while 20 give 2 because the division truncates.
            ArrayList<SmsEntry> smsListPlain = parser.parse(inputStream, "sms");
            // every message takes seven entries in the backup
            totalSms = smsListPlain.size() / 7;
            DebugLog.log("SMS -  restoreSMS", "nTotalSMS - " + totalSms);
            try {
                // All stored messages, newest first, stay in this cursor for the duplicate check
                // throughout the loop.
                cursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date desc");

            } catch (SecurityException e) {
                // A denied query is treated like an empty backup, so the abort branch below runs.
                totalSms = 0;
                DebugLog.log("SMS -  restoreSMS", "SecurityException  - " + e);

            }


            // Cancelling from inside the task means onPostExecute is not called, so no MMS restore
            // follows.
            if (totalSms == 0) {
                cursor.close();
                EngineExport.WTG_xfer_on_import_data_status(3L, false, (short) 0, (short) 0);
                task.cancel(true);
                DebugLog.log("SMS -  restoreSMS", "sms count - " + 0);
                return;
            }
            if (smsListPlain.size() == 0) return;
            int count = 0;

            for (int i = 0; i < smsListPlain.size(); i++) {
                if (isCancelled()) {
                    DeviceUtils.finishRestore();
                    break;
                }
                // value holds the entry's key and keyValue its value.
                String value = smsListPlain.get(i).getKey();
                String keyValue = smsListPlain.get(i).getValue();
                if (value.equalsIgnoreCase("number")) {

                    number = keyValue;
                    DebugLog.log("SMS -  restoreSMS", "sNumber- " + number);

                } else if (value.equalsIgnoreCase("read")) {
                    read = keyValue;
                } else if (value.equalsIgnoreCase("date")) {
                    time = keyValue;
                    DebugLog.log("SMS -  restoreSMS", "time - " + time);

                } else if (value.equalsIgnoreCase("body")) {
                    try {
                        // If decoding throws UnsupportedEncodingException, body keeps its earlier
                        // value.
                        body = URLDecoder.decode(keyValue, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else if (value.equalsIgnoreCase("status")) {
                    status = keyValue;
                } else if (value.equalsIgnoreCase("type")) {
                    type = keyValue;
                }

                // A message counts as complete only once all six fields are set, whatever order
                // the keys arrive in; other keys are ignored.
                if (number != null && read != null && time != null && body != null && status != null && type != null) {
                    boolean alreadyExist = false;
                    // Matches on the date string alone: any stored message with the same date
                    // makes this one a duplicate, and it is skipped.
                    if ((cursor != null && (cursor.getCount() > 0))) {
                        cursor.moveToFirst();
                        for (int x = 0; x < cursor.getCount(); x++) {
                            cursor.moveToPosition(x);
                            if (cursor.getString(cursor.getColumnIndex("date")).equals(time)) {

                                alreadyExist = true;
                                break;
                            }
                        }
                    }
                    DebugLog.log("SMS -  restoreSMS", "SMS already exist - " + alreadyExist);

                    if (!alreadyExist) {
                        SMSReceiver.insertSms(AppContext.getContext(), smsBuffer, number, read, time, body, status, type);
                    }
                    // Clearing all six fields makes the next message start empty.
                    number = null;
                    time = null;
                    body = null;
                    read = null;
                    status = null;
                    type = null;
                }


                // count counts entries, not messages: every 70th entry reports count / 7, so entry
                // 140 reports 20 messages done.
                count++;
                if (count % 70 == 0) {
                    EngineExport.WTG_xfer_on_import_data_status(3L, true, (short) (count / 7), (short) totalSms);
                }
            }

            if (cursor != null) cursor.close();

            // The final report passes the message count as both done and total.
            EngineExport.WTG_xfer_on_import_data_status(3L, true, (short) totalSms, (short) totalSms);
        } catch (Exception e) {
            DebugLog.log("SMS -  restoreSMS", "Exception - " + e);
            EngineExport.WTG_xfer_on_import_data_status(3L, false, (short) 0, (short) 0);
            if (cursor != null) {
                cursor.close();
            }

        }
        // Runs after both the success and the exception paths.
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPostExecute(Void runResult) {
        
        // The sibling mms.json is looked up next to the SMS backup; if it is missing, the restore
        // is finished here.
        String dirPath = file.getParent();
        String filePath = dirPath + File.separator + "mms.json";
        File mmsFile = new File(filePath);
        if (mmsFile.exists()) {
            new MmsRestorer(mmsFile.toString(), true).execute();
        } else {
            DeviceUtils.finishRestore();

        }
    }

    @Override
    public void onPreExecute() {
        // Assigned here, before doInBackground, so restoreSms can cancel through task.
        task = this;
        file = new File(filePath);
        defaultSmsPackage = ConfigStore.getString(AppContext.getContext().getApplicationContext(), "defaultsms");
        int readSMSPermission = ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.READ_SMS);
        // A missing READ_SMS permission only reports failure; the task is not cancelled here.
        if (readSMSPermission != PackageManager.PERMISSION_GRANTED) {
            EngineExport.WTG_xfer_on_import_data_status(3L, false, (short) 0, (short) 0);
            DebugLog.log("SMS -  onPreExecute", "SMS permission not granted");

        }
        Intent intent = null;

        // From Android Q on, the SMS role is requested only when the device offers it and this app
        // does not hold it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = AppContext.getContext().getSystemService(RoleManager.class);
            // check whether the SMS role is available on this device
            boolean isRoleAvailable = roleManager.isRoleAvailable(RoleManager.ROLE_SMS);
            if (isRoleAvailable) {
                // check whether your app is already holding the default SMS app role.
                boolean isRoleHeld = roleManager.isRoleHeld(RoleManager.ROLE_SMS);

                if (!isRoleHeld) {

                    // AppContext.getContext() is cast to an Activity to start the request with
                    // code 999; cancelling here stops the restore body from running.
                    intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    ((Activity) AppContext.getContext()).startActivityForResult(intent, 999);

                    task.cancel(true);
                    return;
                }
            }
        } else {
            // Below Q, the prompt appears only when DeviceUtils requires a default app, the stored
            // default package is not this app and skipDefaultCheck is false.
            if (DeviceUtils.isDefaultSmsAppRequired() && !defaultSmsPackage.equals(AppContext.getContext().getPackageName()) && !skipDefaultCheck) {
                intent = new Intent(AppContext.getContext(), SetDefaultMessageAppActivity.class);
                intent.putExtra("defaultSmsApplication", AppContext.getContext().getPackageName());
                ((Activity) AppContext.getContext()).startActivityForResult(intent, 999);
                task.cancel(true);
                return;
            }

        }

    }
}
