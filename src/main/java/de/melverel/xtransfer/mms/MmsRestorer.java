/*
 * Restores MMS messages from a JSON backup file into the device's MMS content provider as a
 * background task. Progress and outcome are reported through the engine's import-status callback,
 * with 11 as its first argument. Before the task runs, onPreExecute may start an activity that
 * asks for the SMS role or the default-SMS-app setting, and then cancel the task; otherwise
 * doInBackground calls restoreMessages. For each message, restoreMessages inserts the message row,
 * then its parts, then its address rows, the last two under the id the provider returned for the
 * message row. Messages whose id-and-date key is already in SharedState.processedKeys are skipped.
 */
package de.melverel.xtransfer.mms;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import de.melverel.xtransfer.SharedState;
import de.melverel.xtransfer.util.ConfigStore;
import de.melverel.xtransfer.util.DebugLog;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.support.SetDefaultMessageAppActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import app.AppContext;
import codec.ByteCodec;
import wtg.common.EngineExport;

public class MmsRestorer extends AsyncTask<Void, Integer, Void> {
    public String filePath = "";
    public String logTag = "RestoreMMS";
    /**
     * Read from ConfigStore under "defaultsms" in onPreExecute. Below Q, no prompt is shown when
     * it equals this app's package name.
     */
    public String defaultSmsPackage = "";
    /**
     * When true, no default-SMS prompt is shown below Q, even if the device requires one.
     */
    public boolean skipDefaultSmsPrompt = false;
    public AsyncTask<Void, Integer, Void> currentTask = null;

    /**
     * Expects a JSON object whose "mms" array holds entries with a "message" object and "parts"
     * and "adress" arrays. If the file cannot be read or parsed, or lacks "mms", the result is a
     * single failed status with 0 of 0.
     */
    public void restoreMessages(Context context){

        Uri mSmsinbox;

        try {
            mSmsinbox = Uri.parse("content://mms");

            try  {
                String restoreFilePath = filePath;
                String JSON_DATA = DeviceUtils.readFile(restoreFilePath);
                JSONObject jsonObject = new JSONObject(JSON_DATA);
                // A single ContentValues is reused for every message and is cleared before each
                // message is read.
                ContentValues mmsData=new ContentValues();
                JSONArray jArray = jsonObject.getJSONArray("mms");

                int totalMessages=jArray.length();
                Log.e(logTag,"restoreMMS - total - "+totalMessages);


                for(int i=0;i<jArray.length();i++){
                    JSONObject smsData = jArray.getJSONObject(i);
                    mmsData.clear();
                    try {
                        String m_id = "";
                        String date = "";

                        JSONObject jObject = null;

                        // If an entry has no readable "message" object, the per-entry catch logs
                        // it and that entry is skipped without a progress report.
                        jObject = smsData.getJSONObject("message");
                        Iterator keyset = jObject.keys();
                        while (keyset.hasNext()) {
                            // Only the keys listed below are copied into the row; any other key in
                            // the message object is ignored.
                            String key = (String) keyset.next();

                            // The address itself is not stored in the row. It is turned into a
                            // conversation thread id, which is created if none exists for that
                            // address.
                            if (key.equals("address")) {
                                String sender_id = jObject.getString(key);
                                long threadId = Telephony.Threads.getOrCreateThreadId(AppContext.getContext(), sender_id);
                                mmsData.put("thread_id", threadId);

                            } else if (key.equals("ct_t")) {
                                mmsData.put(key, jObject.getString(key));
                            } else if (key.equals("msg_box")) {
                                mmsData.put(key, jObject.getString(key));
                            } else if (key.equals("rr")) {
                                mmsData.put(key, jObject.getString(key));
                            } else if (key.equals("sub")) {
                                mmsData.put(key, jObject.getString(key));
                            } else if (key.equals("read_status")) {
                                mmsData.put(key, jObject.getString(key));
                            } else if (key.equals("read")) {
                                mmsData.put(key, jObject.getString(key));
                            } else if (key.equals("m_size")) {
                                mmsData.put(key, jObject.getString(key));
                            } else if (key.equals("m_id")) {
                                m_id = jObject.getString(key);
                                mmsData.put(key, m_id);
                            } else if (key.equals("date")) {
                                date = jObject.getString(key);
                                mmsData.put(key, date);
                            } else if(key.equals("m_type")) {
                                mmsData.put(key, jObject.getString(key));
                            }
                        }

                        // Messages are identified by m_id and date joined with a dash; e.g. m_id
                        // "x1" and date "1600" give "x1-1600". A message missing both gets "-", so
                        // only the first such message is restored.
                        String uniquekey = m_id + "-" + date;
                        boolean alreadyProcessed = false;
                        if(SharedState.processedKeys != null && SharedState.processedKeys.size() > 0) {
                            for (int i2 = 0; i2 < SharedState.processedKeys.size(); i2++) {
                                if (SharedState.processedKeys.get(i2).equals(uniquekey)) {
                                    alreadyProcessed = true;
                                    break;
                                }
                            }
                        }

                        if(alreadyProcessed)
                            continue;

                        // The key is recorded before the insert, so a message whose insert fails
                        // still counts as processed.
                        SharedState.processedKeys.add(uniquekey);

                        // pduId is the last path segment of the returned URI, or empty when the
                        // provider returns null. Parts and addresses are attached under that id.
                        Uri pduUri = AppContext.getContext().getContentResolver().insert(mSmsinbox, mmsData);

                        String pduId;
                        if(pduUri != null)
                            pduId = pduUri.getLastPathSegment().trim();
                        else
                            pduId = "";

                        // parts array
                        try {
                            // Like mmsData, the part values are cleared before each part of a
                            // message is read.
                            ContentValues mmsPartData=new ContentValues();
                            JSONArray jArrayparts = smsData.getJSONArray("parts");

                            for (int k=0; k < jArrayparts.length(); k++) {
                                // Each part is stored in the array as a JSON string and is parsed
                                // again here.
                                JSONObject jObject1 = new JSONObject(jArrayparts.getString(k));
                                mmsPartData.clear();
                                Iterator keyset1 = jObject1.keys();
                                String partData="";
                                while(keyset1.hasNext()) {
                                    String key = (String) keyset1.next();
                                    // "data" is kept out of the row values and is written
                                    // afterwards into the part's stream.
                                    if (key.equals("data")) {
                                        partData = jObject1.getString(key);
                                        Log.e("ImageBytes ", "ImageBytes " + partData.getBytes().length);
                                    } else if (key.equals("seq") || key.equals("ct") || key.equals("name") || key.equals("chset") || key.equals("cl") || key.equals("text")) {
                                        mmsPartData.put(key, jObject1.getString(key));
                                    }
                                }
                                Uri mSmsinbox1 = Uri.parse("content://mms/" + pduId + "/part");
                                // A failure while inserting or writing one part is dropped without
                                // logging, and the loop moves on to the next part.
                                try {
                                    Uri part_uri = context.getContentResolver().insert(mSmsinbox1, mmsPartData) ;
                                    // Bytes are written only when the part has data and the insert
                                    // returned a URI; a part without data ends after its insert.
                                    if((!partData.equals("") && part_uri != null)) {

                                        byte[] buffer = partData.getBytes("UTF-8");

                                        // The UTF-8 bytes of the stored string go through
                                        // ByteCodec, and the part stream receives the transformed
                                        // bytes rather than the string.
                                        buffer = new ByteCodec().transform(buffer);
                                        // write the converted bytes into the stored part
                                        OutputStream os = context.getContentResolver().openOutputStream(part_uri);
                                        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

                                        // Copies in 256-byte chunks; e.g. 600 bytes are written as
                                        // 256, 256 and 88.
                                        byte[] data = new byte[256];
                                        int count;
                                        while ((count = bais.read(data))!= -1) {
                                            os.write(data, 0, count);
                                        }
                                        if (os != null) {
                                            os.close();
                                        }
                                        if (bais != null) {
                                            bais.close();
                                        }
                                    }
                                } catch(Exception e) {

                                }
                            }
                        }
                        catch (JSONException jsonException)
                        {
                            // A missing or malformed "parts" array is only logged, and the address
                            // rows are still inserted.
                            jsonException.printStackTrace();
                            Log.e(logTag,"message parts array reading failed  "+jsonException);
                        }
                        // adress array
                        try {

                            ContentValues mmsAdressData=new ContentValues();
                            // The JSON key is spelled "adress", and it must match the backup
                            // format. Each address row copies every key unchanged, and its values
                            // are cleared before each row is read.
                            JSONArray jArrayadress = smsData.getJSONArray("adress");
                            // Each array element becomes one address row under the same message
                            // id.
                            for (int k=0; k < jArrayadress.length(); k++) {
                                mmsAdressData.clear();
                                JSONObject jObjectaddress = new JSONObject(jArrayadress.getString(k));
                                Iterator keyset2 = jObjectaddress.keys();
                                while(keyset2.hasNext()) {
                                    String key = (String) keyset2.next();
                                    mmsAdressData.put(key, jObjectaddress.getString(key));
                                }
                                Uri mSmsinbox1 = Uri.parse("content://mms/" + pduId + "/addr");
                                context.getContentResolver().insert(mSmsinbox1, mmsAdressData);

                            }
                        }
                        catch (JSONException jsonException)
                        {
                            Log.e(logTag,"message address array reading  failed  "+jsonException);

                        }

                        // Progress passes the zero-based index of the message just restored and
                        // the total, both cast to short. Counts above 32767 wrap; e.g. 40000
                        // becomes -25536. Skipped duplicates report no progress.
                        short i1 = (short) i;
                        short i2 = (short) totalMessages;
                        EngineExport.WTG_xfer_on_import_data_status(11L, true, i1, i2);

                    } catch (JSONException e) {
                        Log.e(logTag,"JSONException  "+e);
                        e.printStackTrace();
                    }

                }

                // The final status reports total of total, even when some entries were skipped.
                EngineExport.WTG_xfer_on_import_data_status(11L, true, (short) totalMessages, (short) totalMessages);

            } catch (Exception e1) {
                Log.e(logTag,"Exeception "+e1);
                // Any exception other than a JSONException inside an entry, such as a provider
                // insert that throws, stops the loop and reports failure with 0 of 0.
                EngineExport.WTG_xfer_on_import_data_status(11L, false, (short) 0, (short) 0);
            }
        } catch (Exception e) {
            Log.e(logTag, "MMS file not found " + e.getMessage());
            EngineExport.WTG_xfer_on_import_data_status(11L, false, (short) 0, (short) 0);
        }
    }

    public MmsRestorer(String filePath, boolean skipDefaultSmsPrompt) {
        this.filePath = filePath;
        this.skipDefaultSmsPrompt = skipDefaultSmsPrompt;
    }

        @Override
        public Void doInBackground(Void... params) {

        // Runs the whole restore on the background thread with the application-wide context.
        restoreMessages(AppContext.getContext());

        return null;
    }

        @Override
        public void onPreExecute() {
            // A missing READ_SMS permission reports failure but does not stop the method, so the
            // role or prompt check below still runs.
            currentTask = this;
            File xmlFile = new File(filePath);
            defaultSmsPackage = ConfigStore.getString(AppContext.getContext().getApplicationContext(), "defaultsms");
            if (ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                EngineExport.WTG_xfer_on_import_data_status(11L, false, (short) 0, (short) 0);
                DebugLog.log("SMS -  onPreExecute","SMS permission not granted");
            }

            Intent intent = null;
            // From Q on, an intent is built only when the SMS role exists and is not held. If the
            // role is held or unavailable, the method returns and the restore proceeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = AppContext.getContext().getSystemService(RoleManager.class);
                // check if the SMS role is available on this device
                if(roleManager.isRoleAvailable(RoleManager.ROLE_SMS)){
                    // As the app is not having the role, send intent to request for it
                    if( !roleManager.isRoleHeld(RoleManager.ROLE_SMS) ) {
                        intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            else if( DeviceUtils.isDefaultSmsAppRequired() ) {
                if (defaultSmsPackage.equals(AppContext.getContext().getPackageName())) {
                    return;
                }

                if(skipDefaultSmsPrompt) {
                    return;
                }
                // create the pop up to ask for the default sms app permission
                intent = new Intent(AppContext.getContext(), SetDefaultMessageAppActivity.class);
                intent.putExtra("defaultSmsApplication", AppContext.getContext().getPackageName());
            } else {
                return;
            }

            ((Activity) AppContext.getContext()).startActivityForResult(intent, 997);
            // The cast requires AppContext.getContext() to be an Activity here. Once the prompt
            // has started, the task is cancelled, so by AsyncTask's contract onCancelled follows
            // instead of onPostExecute.
            currentTask.cancel(true);

        }

        @Override
        public void onPostExecute(Void result) {
            // Called only when the task completes without being cancelled.
            DeviceUtils.finishRestore();
        }

}
