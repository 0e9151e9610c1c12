/*
 * Starts a wireless transfer session by loading the transfer activity class by name and passing it
 * styling and device extras taken from a key/value parameter array. Each result string the
 * activity reports through its callback is sent to the logging service as an event and queued in
 * sessionResults. The caller's promise is resolved with the queued results when a
 * "wirelessTransferResolve" local broadcast arrives, or at once with an empty array if the class
 * cannot be loaded. The static resolved flag, result list and receiver map are shared by every
 * session in the process.
 */
package com.dortatix.framework.external;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.logging.Logging;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.res.ids.promise.Promise;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wtg.common.CallbackInterface;

public class Web2Go {

    /**
     * Raw JSON strings appended by the activity callback, then read and cleared by the resolve
     * receiver, which turns them into JSON objects.
     */
    public static final ArrayList<String> sessionResults = new ArrayList<String>();

    /**
     * Reset to false when a session starts and set true when a promise is resolved; the receiver
     * reads the old value, so a session's promise is resolved only by the first resolve.
     */
    public static boolean resolved = false;
    /**
     * Keyed by a random UUID per session so each receiver can find itself, remove its entry and
     * unregister on its first broadcast.
     */
    public static HashMap<String, BroadcastReceiver> resolveReceivers = new HashMap<>();

    /**
     * This method will send transfer events to the logging service.
     */
    public static void sendEventLog(String result, String packageVersion, String context, String legacyTransferId) {

        // getService creates and initializes the service on first use if no service is registered
        // under "logging" yet.
        Logging loggingService = (Logging) ServiceManager.getService("logging");

        try {

            // result, packageVersion and context must each parse as a JSON object; startTransfer
            // defaults the last two to "{}" so they parse. Any parse failure ends the method in
            // the catch below, and nothing is written.
            JSONObject eventInfoObj = new JSONObject();
            JSONObject wireless_transfer_event = new JSONObject();
            wireless_transfer_event.put("result", new JSONObject(result));
            wireless_transfer_event.put("legacyTransferId", legacyTransferId);
            eventInfoObj.put("wireless_transfer_event", wireless_transfer_event);
            JSONObject packageVersionObj = new JSONObject(packageVersion);
            JSONObject contextObj = new JSONObject(context);

            JSONObject eventMsg = new JSONObject();

            eventMsg.put("event_type", "wireless_transfer_event");
            eventMsg.put("event_info", eventInfoObj);
            eventMsg.put("event_severity", "info");
            eventMsg.put("package_version", packageVersionObj);
            // A fresh UUID per event, so two reports of the same result still get distinct ids.
            eventMsg.put("event_id", UUID.randomUUID().toString());
            eventMsg.put("context", contextObj);

            Date date = new Date(System.currentTimeMillis());
            // Local time with milliseconds and an ISO 8601 offset; the XXX pattern prints "Z" when
            // the default zone's offset is zero.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            sdf.setTimeZone(TimeZone.getDefault());
            String formattedDate = sdf.format(date);
            eventMsg.put("event_time", formattedDate);

            JSONArray messageBatch = new JSONArray();
            messageBatch.put(eventMsg);

            // writeEvents takes a batch array; each call here sends a batch of one event.
            loggingService.writeEvents(messageBatch);
        } catch (JSONException je) {
        }
    }

    /**
     * This method will be called to initiate transfer session.
     * Opens the transfer activity; the promise is resolved with the collected transfer results
     * once a "wirelessTransferResolve" broadcast is received.
     */
    public static void startTransfer(final Context context, final Activity containerActivity, final JSONArray transferParameters, final Promise p) {

        // All setup below, including startActivity and the receiver registration, runs on the UI
        // thread of the container activity.
        containerActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    resolved = false;
                    // Tells the host, through a local broadcast, to handle an external activity
                    // named "wirelessTransfer"; this is sent even if the transfer class turns out
                    // to be missing.
                    Intent msgIntent = new Intent("externalActivityHandler");
                    msgIntent.putExtra("activityName", "wirelessTransfer");

                    LocalBroadcastManager.getInstance(containerActivity).sendBroadcast(msgIntent);

                    //Defaults
                    String primaryColor = "#ff206989";
                    String disabledColor = "#ffbbd2db";
                    String secondaryColor = "#fff4f8ff";
                    String onSecondaryColor = "#ff4d4d4d";

                    // StringBuilders rather than Strings because the callback lambda captures them
                    // and must see values the parameter loop sets later; setLength(0) and append
                    // change the content in place.
                    StringBuilder legacyTransferId = new StringBuilder("");
                    StringBuilder packageVersion = new StringBuilder("{}");
                    StringBuilder transferContext = new StringBuilder("{}");

                    String make = null;
                    String model = null;
                    String friendlyName = null;
                    String isSourceDevice = null;

                    Class<?> xtransfer = null;
                    // Loaded by name; if the class is absent the ClassNotFoundException path runs,
                    // no activity starts and the promise resolves with no results.
                    xtransfer = Class.forName("de.melverel.xtransfer.XtransferMainActivity");
                    Intent fc_intent = new Intent(containerActivity, xtransfer);

                    // Each reported result is logged first, with the current package version,
                    // context and legacy id, and then queued for the resolve broadcast.
                    fc_intent.putExtra("Callback", (CallbackInterface) result -> {
                        sendEventLog(result, packageVersion.toString(), transferContext.toString(), legacyTransferId.toString());
                        sessionResults.add(result);
                    });
                    fc_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Each element must look like {"key": ..., "value": ...}. Unknown keys are
                    // ignored and a repeated key keeps its last value. A missing key or value
                    // makes getString throw, which ends the loop but keeps values read before it.
                    // Example: [{"key":"make","value":"X"}] sets only make and leaves the four
                    // colors at their defaults.
                    if (transferParameters != null) {
                        try {
                            for (int i = 0; i < transferParameters.length(); i++) {
                                JSONObject obj = transferParameters.getJSONObject(i);

                                String key = obj.getString("key");
                                String value = obj.getString("value");
                                if (key != null && value != null) {
                                    if (key.equals("primaryColor"))
                                        primaryColor = value;
                                    if (key.equals("disabledColor"))
                                        disabledColor = value;
                                    if (key.equals("secondaryColor"))
                                        secondaryColor = value;
                                    if (key.equals("onSecondaryColor"))
                                        onSecondaryColor = value;
                                    if (key.equals("make"))
                                        make = value;
                                    if (key.equals("model"))
                                        model = value;
                                    if (key.equals("friendlyName"))
                                        friendlyName = value;
                                    if (key.equals("packageVersion")) {
                                        packageVersion.setLength(0);
                                        packageVersion.append(value);
                                    }
                                    if (key.equals("context")) {
                                        transferContext.setLength(0);
                                        transferContext.append(value);
                                    }
                                    if (key.equals("legacyTransferId")) {
                                        legacyTransferId.setLength(0);
                                        legacyTransferId.append(value);
                                    }
                                    if (key.equals("isSourceDevice"))
                                        isSourceDevice = value;
                                }
                            }
                        } catch (JSONException je) {
                            System.out.println("Transfer parameters invalid"); }
                    }

                    // The four colors are always sent, either as defaults or as overrides.
                    fc_intent.putExtra("PRIMARY", primaryColor);
                    fc_intent.putExtra("DISABLED", disabledColor);
                    fc_intent.putExtra("SECONDARY", secondaryColor);
                    fc_intent.putExtra("ON_SECONDARY", onSecondaryColor);

                    // make, model and friendlyName are added even when they were never supplied,
                    // with a null value.
                    fc_intent.putExtra("make", make);
                    fc_intent.putExtra("model", model);
                    fc_intent.putExtra("friendlyName", friendlyName);
                    fc_intent.putExtra("ConfirmST", "1");
                    // SetAsSource is added only when the parameters supplied it.
                    if(isSourceDevice != null) {
                        fc_intent.putExtra("SetAsSource", isSourceDevice);
                    }

                    containerActivity.startActivity(fc_intent);

                    String receiverUuid = UUID.randomUUID().toString();
                    BroadcastReceiver resolveReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            // The first broadcast removes this receiver from the map and
                            // unregisters it, so it handles at most one resolve.
                            BroadcastReceiver previousReceiver = resolveReceivers.get(receiverUuid);
                            if (previousReceiver != null) {
                                resolveReceivers.remove(receiverUuid);
                                //Stop listening
                                LocalBroadcastManager.getInstance(context).unregisterReceiver(previousReceiver);
                            }

                            boolean didResolve = resolved;
                            resolved = true;

                            // Collects results queued since the last clear, including any from
                            // earlier sessions. Strings that do not parse as JSON objects are left
                            // out. The queue is cleared even when no resolve follows.
                            JSONArray results = new JSONArray();
                            for (int i = 0; i < sessionResults.size(); i++) {
                                try {
                                    results.put(new JSONObject(sessionResults.get(i)));
                                } catch (JSONException je) {
                                }
                            }

                            sessionResults.clear();

                            if (!didResolve) {
                                p.resolve(results);
                            }
                        }
                    };
                    resolveReceivers.put(receiverUuid, resolveReceiver);
                    // LocalBroadcastManager.getInstance works on the application context, so
                    // registering through context reaches the same manager that containerActivity
                    // uses above.
                    LocalBroadcastManager.getInstance(context).registerReceiver(
                            resolveReceiver,
                            new IntentFilter("wirelessTransferResolve")
                    );
                } catch (ClassNotFoundException cf) {
                    System.out.println("melverel class does not exist");
                    // The promise resolves at once with an empty array, and no receiver is
                    // registered for this session.
                    resolved = true;
                    p.resolve(new JSONArray());
                }
            }
        });
    }
}
