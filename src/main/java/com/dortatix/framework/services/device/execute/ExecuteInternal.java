/*
 * Runs individual device commands for a remote request dispatcher and reports each outcome through
 * a Promise. Each public method receives a short key code that is echoed back as the command type,
 * a JSONArray of parameters read either by position or as key/value entries, and the promise. Most
 * methods perform one platform action through an Intent, a helper class or reflection, then
 * resolve with JSON whose errorCode is the ordinal of a Types.ErrorCode constant. Several methods
 * instead pass the promise to another object (permission manager, factory reset, ping test,
 * diagnostics handler, battery drainer, activity-for-result helper or a reflectively loaded
 * transfer module), which resolves it later; some also attach a notification listener to the same
 * promise so that a later stop message can cancel work in progress. The only state shared between
 * calls is the context held by the instance, so the methods need no particular call order.
 */
package com.dortatix.framework.services.device.execute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;

import com.dortatix.framework.services.device.Types;
import com.dortatix.diagnostics.ActivityForResult;
import com.dortatix.framework.services.device.execute.executables.CaptureQR;
import com.dortatix.framework.services.device.execute.executables.FactoryResetObject;
import com.dortatix.framework.services.device.execute.executables.PingTest;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.battery.BatteryDrainer;
import com.dortatix.framework.services.device.helpers.diagnostics.DianogsticsHandler;
import com.dortatix.framework.services.device.helpers.sensors.LocationHelper;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.switchservice.senders.FilesLister;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;
import app.framework.shell.ShellExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance can serve any number of commands because its sole field is the context; every
 * result object is created inside the method that resolves it.
 */
public class ExecuteInternal
{
    /**
     * Used for starting activities, reading resources and the package manager, the content
     * resolver and broadcasts. drainBattery, getAddressInfo and startTransfer take their own
     * Context argument and hand that one to their helpers instead.
     */
    public Context mContext;

    public ExecuteInternal(Context context)
    {
        mContext = context;
    }

    /**
     * Used for app icons that are not BitmapDrawable, which can happen from API 26 on. It draws
     * the drawable at its intrinsic size onto a new ARGB_8888 bitmap. A drawable without an
     * intrinsic size reports -1, and createBitmap then throws, which aborts the caller's whole
     * icon loop.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable)
    {
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        // The bounds must be set before draw, since a drawable paints only inside its bounds;
        // covering the full canvas makes the icon fill the bitmap exactly.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Collects up to four named settings from key/value entries and hands them to the permission
     * manager singleton. It resolves this promise only when the manager's own promise triggers.
     * Settings that are absent stay null, or -1 for the permission type, and are passed on as they
     * are; a later entry with the same key overwrites an earlier one.
     */
    public void assertPermissions(final short keyCode, final JSONArray parameters, Promise promise)
    {
        final JSONObject res = new JSONObject();

        PermissionManager permissionManager = PermissionManager.GetInstance(mContext);

        JSONArray instructionsToastSequence = null;
        JSONArray fallbackInstructionsToastSequence = null;
        JSONArray requiredPermissions = null;
        Integer permissionType = -1;

        try
        {
            String key = null;

            for (int i = 0; i < parameters.length(); ++i)
            {
                final JSONObject param = parameters.getJSONObject(i);
                // optString yields an empty string when an entry has no key, so such entries match
                // none of the branches below and are skipped.
                key = param.optString("key");

                if (key != null)
                {
                    if (key.equals("instructionsToastSequence"))
                    {
                        instructionsToastSequence = param.optJSONArray("value");
                    }
                    else if (key.equals("fallbackInstructionsToastSequence"))
                    {
                        fallbackInstructionsToastSequence = param.optJSONArray("value");
                    }
                    else if (key.equals("permissionType"))
                    {
                        // optInt gives 0 when the value is missing or not numeric, so a present
                        // but unreadable permissionType becomes 0 rather than keeping the -1
                        // default.
                        permissionType = param.optInt("value");
                    }
                    else if (key.equals("requiredPermissions"))
                    {
                        requiredPermissions = param.optJSONArray("value");
                    }
                }
            }
        }
        catch (Exception exception) { }

        // The result object is filled inside the listener, so it carries whatever the manager
        // triggered with under "result", paired with the success code.
        permissionManager.AssertPermissions(permissionType, instructionsToastSequence, fallbackInstructionsToastSequence, requiredPermissions).then(new Promise.TriggerListener()
        {
            @Override
            public void onTrigger(Object receivedData)
            {
                try
                {
                    res.put("type", keyCode);
                    res.put("result", receivedData);
                    res.put("errorCode", Types.ErrorCode.success.ordinal());
                }
                catch (final JSONException exception)
                {
                    Logger.debug("[ExecuteInternal][assertPermissions] Exception: " + exception.getClass().getSimpleName());
                }

                promise.resolve(res);
            }
        });
}

    /**
     * Builds a legacy launcher shortcut that opens a URL, optionally with a downloaded favicon,
     * and announces it by broadcast. Parameters are key/value entries for icon, url and label. A
     * malformed entry is logged and skipped without stopping the loop, and unknown keys are
     * ignored. The resolved object is flat: it holds only errorCode when the broadcast was sent
     * and is empty otherwise.
     */
    public void createShortcut(short keyCode, JSONArray parameters, Promise promise)
    {
        JSONObject jObject = new JSONObject();
        String link = "";
        String appName = "";
        String iconURLOfFavicon = "";

        for (int i = 0; i < parameters.length(); ++i)
        {
            try
            {
                final JSONObject data = parameters.getJSONObject(i);
                final String key = data.getString("key");

                switch (key)
                {
                    case "icon":
                        iconURLOfFavicon = data.getString("value").trim();
                        break;

                    case "url":
                        link = data.getString("value").trim();
                        if (!link.startsWith("http://") && !link.startsWith("https://"))
                        {
                            link = "http://" + link;
                        }
                        break;

                    case "label":
                        appName = data.getString("value").trim();
                        break;
                }
            }
            catch (final JSONException exception)
            {
                Logger.log("[ExecuteInternal] Exception (createShortcut JSONException): " + exception.getClass().getSimpleName());
            }
        }

        if (iconURLOfFavicon.isEmpty())
        {
            // With no icon entry, the favicon is looked for at the site root by joining the link
            // with "/favicon.ico". If the url entry was missing too, the link is empty and the
            // result has no protocol. new URL then throws MalformedURLException, which the
            // IOException handler below logs, and the shortcut is sent without an icon.
            iconURLOfFavicon = MessageFormatter.join(link, "/favicon.ico");
        }

        try
        {
            // The inner intent is what the shortcut launches when tapped; the outer intent only
            // carries it, the label and the icon as extras for the launcher.
            final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            final Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);

            InputStream inputStream = null;

            // Download failures are contained here, so a missing or unreachable favicon only costs
            // the icon and the shortcut is still installed.
            try
            {
                URL url;
                url = new URL(iconURLOfFavicon);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                inputStream = connection.getInputStream();
                // decodeStream returns null when the response is not a decodable image, and the
                // check below treats that like a missing icon.
                Bitmap favicon = BitmapFactory.decodeStream(inputStream);

                // Only use the icon when it is not a fully blank bitmap
                if (favicon != null && !favicon.sameAs(Bitmap.createBitmap(favicon.getWidth(), favicon.getHeight(), favicon.getConfig())))
                {
                    // app_icon_size is a dimension in pixels, truncated to int and used for both
                    // sides, so a non-square favicon is stretched to a square. Filtering is off,
                    // so scaling uses nearest-neighbour sampling.
                    final int resId = (int)mContext.getResources().getDimension(android.R.dimen.app_icon_size);

                    favicon = Bitmap.createScaledBitmap(favicon, resId, resId, false);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, favicon);
                }
            }
            catch (final IOException exception)
            {
                Logger.log("[ExecuteInternal] Exception (createShortcut IOException): " + exception.getClass().getSimpleName());
            }
            finally
            {
                // Closing in finally releases the stream even after a decode failure. An
                // IOException from close escapes the inner handler and reaches the outer one,
                // which skips the broadcast and leaves the result empty.
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }

            // The install-shortcut action is set after all extras are in place. The "duplicate"
            // extra set to false asks the launcher not to add a second copy of an existing
            // shortcut.
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra("duplicate", false);
            mContext.sendBroadcast(intent);
            // errorCode is written only after sendBroadcast returns, so an empty result means the
            // shortcut was never broadcast.
            jObject.put("errorCode", Types.ErrorCode.success.ordinal());
        }
        catch (final Exception exception)
        {
            Logger.log(MessageFormatter.appendThrowable(exception, MessageFormatter.builder("[ExecuteInternal] Exception (getMultimedia): ")));
        }

        promise.resolve(jObject);
    }

    /**
     * Posts a cancel notification to the diagnostics session identified by a test number. The
     * number comes from the first parameter, or from accountID only when parameters are null or
     * empty. For example, [{"value":"17"}] cancels session 17, while an empty array with accountID
     * 5 cancels session 5. A non-empty array whose number works out to 0 cancels nothing and
     * reports generalError. The response has the shape {"result":{"type","value","errorCode"}}.
     */
    public void diagnosticTestAbort(final short keyCode, final JSONArray parameters, Promise promise, final int accountID)
    {
        Logger.log("[ExecuteInternal] Executing Diagnostic Test Abort");

        Types.ErrorCode ec = Types.ErrorCode.generalError;

        JSONObject jObjectParent = new JSONObject();
        JSONObject jObject = new JSONObject();

        int testNumber = 0;

        try
        {
            if (parameters != null && parameters.length() > 0)
            {
                Object paramValue;
                paramValue = parameters.getJSONObject(0).get("value");

                // Class equality matches only exact Integer or String values; a number that
                // org.json stored as Long or Double falls through both checks, leaving testNumber
                // at 0.
                if (paramValue.getClass().equals(Integer.class))
                {
                    testNumber = (int) paramValue;
                }
                else if (paramValue.getClass().equals(String.class))
                {
                    String paramValueString = (String) paramValue;
                    // A non-numeric string throws NumberFormatException here; the catch below then
                    // leaves the parent object empty.
                    testNumber = Integer.valueOf(paramValueString);
                }
                if (testNumber != 0)
                {
                    DiagnosticsEvents events = new DiagnosticsEvents(testNumber);
                    Logger.log("First cancel");
                    events.Post(DiagnosticsProxy.Notifications.cancel());
                    // If we get here, the request processed successfully
                    ec = Types.ErrorCode.success;
                }
            }
            else if (accountID != 0)
            {
                Logger.log("test number is != 0: %d", accountID);
                DiagnosticsEvents diagRequest = new DiagnosticsEvents(accountID);
                Logger.log("Second cancel");
                diagRequest.Post(DiagnosticsProxy.Notifications.cancel());

                // If we get here, the request processed successfully
                ec = Types.ErrorCode.success;
            }

            jObject.put("type", keyCode);
            jObject.put("value","");
            jObject.put("errorCode", ec.ordinal());

            jObjectParent.put("result", jObject);
        }
        catch (Exception exception)
        {
            Logger.log("[ExecuteInternal] Exception (diagnosticTestAbort): " + exception.getClass().getSimpleName());
        }
        finally
        {
            // Resolving in finally settles the promise even after an exception, with an empty
            // object when the exception came before the result was attached.
            promise.resolve(jObjectParent);
        }

    }

    /**
     * Sends a user's answer back to a running diagnostics test as a response tied to an earlier
     * message. Parameters are positional: [0] the test number, [1] the message id as a UUID string
     * and [2] the answer as a key/value array. The response is sent only when all three are
     * present and non-empty; otherwise generalError is reported. A malformed UUID makes
     * UUID.fromString throw, and the parent object stays empty.
     */
    public void diagnosticTestAnswer(final short keyCode, final JSONArray parameters, Promise promise)
    {
        Logger.log("[ExecuteInternal] Executing Diagnostic Test Answer");

        Types.ErrorCode ec = Types.ErrorCode.generalError;

        JSONObject jObjectParent = new JSONObject();
        JSONObject jObject = new JSONObject();

        int testNumber = 0;
        JSONObject answer = null;
        String midHex = null;

        try
        {
            if (parameters != null && parameters.length() > 0) {
                Object paramValue;
                // getString returns the value as text, so a numeric test number such as 17 arrives
                // as "17" and is parsed by the String branch below.
                paramValue = parameters.getJSONObject(0).getString("value");

                if (paramValue.getClass().equals(Integer.class)) {
                    testNumber = (int) paramValue;
                } else if (paramValue.getClass().equals(String.class)) {
                    String paramValueString = (String) paramValue;
                    testNumber = Integer.valueOf(paramValueString);
                }

                if (parameters.length() > 1)
                {
                    midHex = parameters.getJSONObject(1).getString("value");
                }

                if (parameters.length() > 2)
                {
                    // Logger.fromKeyValueArray turns the third entry's key/value array into the
                    // answer object sent below.
                    answer = Logger.fromKeyValueArray(parameters.getJSONObject(2).getJSONArray("value"));
                }

                if (testNumber != 0 && answer != null && midHex != null && midHex.length() > 0)
                {
                    // The UUID ties this response to the message it answers; SendResponse receives
                    // both the answer notification and that id.
                    new DiagnosticsEvents(testNumber).SendResponse(DiagnosticsProxy.Notifications.answer(answer), UUID.fromString(midHex));

                    // If we get here, the request processed successfully
                    ec = Types.ErrorCode.success;
                }
            }

            jObject.put("type", keyCode);
            jObject.put("value", "");
            jObject.put("errorCode", ec.ordinal());

            jObjectParent.put("result", jObject);
        }
        catch (Exception exception)
        {
            Logger.log("[ExecuteInternal] Exception (diagnosticTestAnswer): " + exception.getClass().getSimpleName());
        }
        finally
        {
            promise.resolve(jObjectParent);
        }
    }

    /**
     * Starts a BatteryDrainer and resolves the promise, with value "success", only when the
     * drainer runs the completion callback. The first entry whose key is "time" supplies the
     * integer passed to the drainer, defaulting to 0. Unreadable entries are logged and skipped,
     * and the full parameter array is passed along as well. A notification named "stop" on the
     * same promise aborts the drainer.
     */
    public void drainBattery(final Context context, final short nType, final JSONArray parameters, Promise promise)
    {
        int valueToTimeout = 0;
        for(int i=0; parameters!=null && i<parameters.length(); i++)
        {
            try {
                if (parameters.getJSONObject(i).getString("key").equals("time"))
                {
                    valueToTimeout = parameters.getJSONObject(i).getInt("value");
                    // The break keeps the first "time" entry, so later duplicates are never read.
                    break;
                }

            } catch (Exception e)
            {
                Logger.debug("[drainBattery] failed to get valueToTimeout from index " + i + " " + e);
                continue;
            }
        }
        synchronized (new Object()) {
            final BatteryDrainer batteryDrainer = new BatteryDrainer(context, valueToTimeout, parameters, new Runnable() {
                @Override
                public void run() {
                    JSONObject jObject = new JSONObject();
                    try {
                        jObject.put("type", nType);
                        jObject.put("value", "success");
                        jObject.put("errorCode", Types.ErrorCode.success.ordinal());

                    } catch (JSONException e) {
                        Logger.debug(MessageFormatter.withThrowable("[drainBattery] Exception: ", e));
                    }
                    promise.resolve(jObject);
                }
            });
            // The payload must look like {"notification":{"name":"stop"}}. Any other name is
            // ignored, and a payload missing those fields throws JSONException, which is
            // swallowed.
            promise.onNotification(new Promise.TriggerListener() {

                @Override
                public void onTrigger(Object arg) {
                    JSONObject jData = (JSONObject) arg;
                    try {
                        if (jData.getJSONObject("notification").getString("name").equals("stop")) {
                            batteryDrainer.abortBatteryDrainer(context);
                        }
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            });
        }
    }

    /**
     * Hands the whole reset to FactoryResetObject together with the promise, account id and secure
     * flag. That object owns the promise from here; this method never resolves it, even when
     * construction or execute throws.
     */
    public void executeFactoryReset(final short keyCode, final JSONArray parameters, Promise promise, final boolean secureEnabled, int accountID)
    {
        Logger.log("[ExecuteInternal] Executing Factory Reset \\ Wipe");

        try
        {
            FactoryResetObject factoryResetObject = new FactoryResetObject(keyCode, accountID, promise, mContext, secureEnabled);
            factoryResetObject.execute();
        }
        catch (Exception exception)
        {
            Logger.log(MessageFormatter.appendThrowable(exception, MessageFormatter.builder("[ExecuteInternal] Exception (executeFactoryReset): ")));
        }
    }

    /**
     * Opens the device information settings screen and reports continueOnDevice, meaning the user
     * finishes the update there. The nested try lets a failed startActivity still produce a
     * response with generalError instead of an empty object.
     */
    public void executeOTAUpdate(final short keyCode, final JSONArray parameters, Promise promise)
    {
        Logger.log("[ExecuteInternal] Executing OTA Update");

        Types.ErrorCode ec = Types.ErrorCode.generalError;

        JSONObject jObjectParent = new JSONObject();
        JSONObject jObject = new JSONObject();

        try
        {
            Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                mContext.startActivity(intent);

                // If we get here, the request processed successfully
                ec = Types.ErrorCode.continueOnDevice;
            }
            catch (Exception exception)
            {
                Logger.log("[ExecuteInternal] Exception (executeOTAUpdate) - startActivity: " + exception.getClass().getSimpleName());
            }

            jObject.put("type", keyCode);
            jObject.put("value","");
            jObject.put("errorCode", ec.ordinal());

            jObjectParent.put("result", jObject);
        }
        catch (Exception exception)
        {
            Logger.log("[ExecuteInternal] Exception (executeOTAUpdate): " + exception.getClass().getSimpleName());
        }
        finally
        {
            promise.resolve(jObjectParent);
        }
    }

    /**
     * Runs a PingTest against the address in the first parameter, with an optional timeout in the
     * second; the PingTest receives the promise and message id and resolves it. A timeout of 0 or
     * below keeps the default 1, so a second value of 0 pings with 1 and a value of 5 pings with
     * 5. Errors raised here are only logged, and this method leaves the promise unresolved.
     */
    public void executePingTest(final short keyCode, final JSONArray parameters, Promise promise, int messageId)
    {
        String address = null;
        int timeout = 1;
        Logger.log("[ExecuteInternal] Executing Ping Test");
        try {
            if (parameters != null)
                address = parameters.getJSONObject(0).getString("value");

            if (parameters.length() > 1)
            {
                int tmpTimeout = parameters.getJSONObject(1).getInt("value");

                if (tmpTimeout > 0)
                {
                    timeout = tmpTimeout;
                }
            }

            PingTest pingTest = new PingTest(keyCode, messageId, promise, mContext, address, timeout);
            pingTest.execute();
        }
        catch (Exception exception)
        {
            Logger.log(MessageFormatter.appendThrowable(exception, MessageFormatter.builder("[ExecuteInternal] Exception (executePingTest): ")));
        }

    }

    /**
     * Launches the CaptureQR activity and resolves with the scanned text when that activity
     * returns. Optional positional parameters are [0] a description shown with the scanner
     * (default ""), [1] whether the action bar is visible (default true) and [2] a title. The int
     * returned by ActivityForResult identifies this launch, so a later "stop" notification on the
     * promise can cancel it.
     */
    public void executeScan(final short nType, final JSONArray parameters, Promise promise)
    {
        Logger.log("[ExecuteInternal] Executing QR code scan");

        try
        {
            Intent intent = new Intent(mContext, CaptureQR.class);
            String message = (parameters != null && parameters.length() > 0) ? parameters.getJSONObject(0).getString("value") : "";
            intent.putExtra("QRtextDesc", message);

            boolean actionbarVisible = (parameters != null && parameters.length() > 1) ? parameters.getJSONObject(1).getBoolean("value") : true;
            intent.putExtra("actionbarVisible", actionbarVisible);

            // Declared Serializable because a supplied title is a String while the fallback is
            // Boolean true, and one putExtra type has to cover both.
            Serializable QRTitle = (parameters != null && parameters.length() > 2) ? parameters.getJSONObject(2).getString("value") : true;
            intent.putExtra("QRTitle", QRTitle);

            // These extras limit scanning to QR codes, leave the orientation free and blank the
            // default prompt.
            intent.putExtra("SCAN_FORMATS", "QR_CODE");
            intent.putExtra("SCAN_ORIENTATION_LOCKED", false);
            intent.putExtra("PROMPT_MESSAGE", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            final int activityContext = ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable()
            {
                @Override
                public void run(int resultCode, Intent data)
                {
                    JSONObject jObjectResult = new JSONObject();
                    JSONObject jObject = new JSONObject();

                    Types.ErrorCode ec = Types.ErrorCode.generalError;

                    // Passing IntentIntegrator.REQUEST_CODE makes its request-code check pass,
                    // since ActivityForResult delivers only the result code and data. A cancelled
                    // scan still yields a result object but with null contents, which the check
                    // below turns into generalError.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
                    String valueString = "";
                    if (scanResult != null)
                    {
                        valueString = scanResult.getContents();

                        // If we get here, the request processed successfully
                        ec = Types.ErrorCode.success;
                        if (valueString == null) {
                            ec = Types.ErrorCode.generalError;
                        }
                    }

                    try
                    {
                        jObject.put("type", nType);
                        // With a null valueString, org.json's put removes the key, so a failed
                        // scan reports no "value" field at all.
                        jObject.put("value", valueString);
                        jObject.put("errorCode", ec.ordinal());

                        jObjectResult.put("result", jObject);
                    }
                    catch (Exception exception)
                    {
                        Logger.log(MessageFormatter.appendThrowable(exception, MessageFormatter.builder("[ExecuteInternal] Exception (executeScan): ")));
                    }

                    promise.resolve(jObjectResult);
                }
            });

            // Unlike drainBattery, this listener only checks for a top-level "stop" key in the
            // payload. Cancellation uses the handle returned when the activity was started.
            promise.onNotification(new Promise.TriggerListener()
            {
                @Override
                public void onTrigger(Object arg)
                {
                    try
                    {
                        JSONObject jData = (JSONObject) arg;

                        if (jData.has("stop")) {
                            ActivityForResult.cancel(mContext, activityContext);
                        }
                    }
                    catch (final Exception exception)
                    {
                    }
                }
            });

        }
        catch (Exception exception)
        {
            Logger.log(MessageFormatter.appendThrowable(exception, MessageFormatter.builder("[ExecuteInternal] Exception (executeScan): ")));
        }
    }

    /**
     * Opens the store's web search page for the text in the first parameter and reports
     * continueOnDevice. The query is URL-encoded as UTF-8, so "photo editor" becomes
     * "photo+editor". Null parameters leave the query null, URLEncoder.encode then throws, and the
     * promise resolves with an empty object.
     */
    public void executeSearchMarket(final short keyCode, final JSONArray parameters, Promise promise)
    {
        Logger.log("[ExecuteInternal] Executing Search Market");

        Types.ErrorCode ec = Types.ErrorCode.generalError;

        JSONObject jObjectParent = new JSONObject();
        JSONObject jObject = new JSONObject();

        try
        {
            String query = (parameters != null) ? parameters.getJSONObject(0).getString("value") : null;

            query = URLEncoder.encode(query, "UTF-8");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + query));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            mContext.startActivity(intent);

            // If we get here, the request processed successfully
            ec = Types.ErrorCode.continueOnDevice;

            jObject.put("type", keyCode);
            jObject.put("value","");
            jObject.put("errorCode", ec.ordinal());

            jObjectParent.put("result", jObject);
        }
        catch (Exception exception)
        {
            Logger.log("[ExecuteInternal] Exception (executeSearchMarket): " + exception.getClass().getSimpleName());
        }
        finally
        {
            promise.resolve(jObjectParent);
        }
    }

    /**
     * Force-stops the package named by the first parameter through a shell "am force-stop"
     * command. The command runs only when the trimmed name consists entirely of letters, digits,
     * underscores and dots, so "com.app.x" is stopped while a name containing spaces or quotes is
     * not. The response is the same either way: errorCode success with value "notSupported".
     */
    public void executeSystemCloseProcess(final short keyCode, final JSONArray parameters, Promise promise)
    {
        Logger.log("[ExecuteInternal] Executing Close Process");

        Types.ErrorCode ec = Types.ErrorCode.generalError;

        JSONObject jObjectParent = new JSONObject();
        JSONObject jObject = new JSONObject();

        try
        {
            String packageNameToKill = parameters.getJSONObject(0).getString("value").trim();

            ShellExecutor shellExecutor = ShellExecutor.getInstance();
            String command = "am force-stop \"" + packageNameToKill + "\"";
            if (packageNameToKill.matches("[A-Za-z0-9_.]+"))
            {
                shellExecutor.execute(command);
            }

            ec = Types.ErrorCode.success;

            jObject.put("type", keyCode);
            jObject.put("value","notSupported");
            jObject.put("errorCode", ec.ordinal());

            jObjectParent.put("result", jObject);
        }
        catch (Exception exception)
        {
            Logger.log("[ExecuteInternal] Exception (executeSystemCloseProcess): " + exception.getClass().getSimpleName());
        }
        finally
        {
            promise.resolve(jObjectParent);
        }
    }

    /**
     * Opens the system uninstall screen for the package in the first parameter. continueOnDevice
     * is reported only when ApplicationUtils says the screen was started; otherwise the code stays
     * generalError.
     */
    public void executeUninstallPackage(final short keyCode, final JSONArray parameters, Promise promise)
    {
        Logger.log("[ExecuteInternal] Executing Uninstall Package");

        Types.ErrorCode ec = Types.ErrorCode.generalError;

        JSONObject jObjectParent = new JSONObject();
        JSONObject jObject = new JSONObject();

        try
        {
            String packageNameToUninstall = (parameters != null) ? parameters.getJSONObject(0).getString("value") : null;
            if (ApplicationUtils.StartAppUninstallationScreen(mContext, packageNameToUninstall))
            {
                // If we get here, the request processed successfully
                ec = Types.ErrorCode.continueOnDevice;
            }

            jObject.put("type", keyCode);
            jObject.put("value","");
            jObject.put("errorCode", ec.ordinal());

            jObjectParent.put("result", jObject);
        }
        catch (Exception exception)
        {
            Logger.log("[ExecuteInternal] Exception (executeUninstallPackage): " + exception.getClass().getSimpleName());
        }
        finally
        {
            promise.resolve(jObjectParent);
        }
    }

    /**
     * Reads an optional timeout from parameters[0].value.timeout, defaulting to 10000 when it is
     * absent or unreadable. It then runs a LocationHelper on a single-thread executor and blocks
     * the calling thread until that task finishes. The resolved object is flat: type, the helper's
     * result under "value", and errorCode success only when that result's "status" is Boolean
     * true.
     */
    public void getAddressInfo(final Context context, final short nType, final JSONArray parameters, final Promise promise)
    {
        int timeout = 10000;
        try
        {
            if (parameters.length() > 0)
            {
                timeout = parameters.getJSONObject(0).getJSONObject("value").getInt("timeout");
            }
        }
        catch (Exception e)
        {
            Logger.debug(MessageFormatter.withThrowable("[getAddressInfo] failed to get timeout value from json ", e));
            timeout = 10000;
        }

        final JSONObject res = new JSONObject();
        JSONObject jData = new JSONObject();

        final Object lock = new Object();
        final int defaultValueToTimeout = timeout;

        ExecutorService exService = Executors.newSingleThreadExecutor();

        Future futureRet = exService.submit(new Callable<JSONObject>()
        {
            @Override
            public JSONObject call() throws InterruptedException
            {
                // LocationHelper notifies the lock once a result is available
                synchronized (lock)
                {
                    // Creating the helper while holding the lock means a helper thread that must
                    // take the lock to notify cannot do so until wait releases it.
                    LocationHelper lhelper = new LocationHelper(context, lock, defaultValueToTimeout);
                    lock.wait();
                }
                try
                {
                    // The result is read through a static method on LocationHelper, not from the
                    // instance created above.
                    JSONObject jData = LocationHelper.returnResult();
                    res.put("type", nType);
                    res.put("value", jData);
                    // get("status") throws JSONException when the helper's result has no status;
                    // res then holds type and value but no errorCode.
                    final Types.ErrorCode ec = jData.get("status").equals(true) ? Types.ErrorCode.success : Types.ErrorCode.generalError;
                    res.put("errorCode", ec.ordinal());
                }
                catch (final JSONException exception)
                {
                    Logger.debug("[ExecuteInternal][getAddressInfo1] Exception: " + exception.getClass().getSimpleName());
                }

                return res;
            }
        });
        try
        {
            // get() has no timeout, so this thread waits for the Callable however long the helper
            // takes. If the task fails, jData stays the empty object created above, and that
            // object is what resolves.
            jData = (JSONObject)futureRet.get();
        } catch (Exception e) {
            Logger.debug(MessageFormatter.appendThrowable(e, MessageFormatter.builder("[ExecuteInternal][getAddressInfo2] Exception: ")));
        }
        promise.resolve(jData);
    }

    /**
     * Returns Base64 PNG icons for a list of package names taken from parameters[0].value. Each
     * package maps to its encoded icon, or to "" when the package manager cannot supply one; empty
     * names get no entry. errorCode starts as generalError and becomes success only after the
     * whole list is done, so any exception in the loop leaves generalError and no "value" key.
     */
    public void getApplicationIcons(final short keyCode, final JSONArray parameters, Promise promise)
    {
        final JSONObject res = new JSONObject();
        final JSONObject icons = new JSONObject();
        final PackageManager  pm = mContext.getPackageManager();
        try
        {
         res.put("type", keyCode);
         res.put("errorCode", Types.ErrorCode.generalError.ordinal());
         JSONArray packageNamesArr = new JSONArray();
         packageNamesArr = parameters.getJSONObject(0).getJSONArray("value");

         for(int i=0; i<packageNamesArr.length(); i++)
         {
             byte[] byteArray = null;
             String encodedImage = "";
             Drawable appIcon;
             String packageName = packageNamesArr.getString(i);
             if (packageName == null || packageName.isEmpty())
             {
                 continue;
             }

             try
             {
                 appIcon = pm.getApplicationIcon(packageName);
             }
             catch (Exception e)
             {
                 Logger.debug("[ExecuteInternal][getApplicationIcons] failed to get application icon for package" + packageName + "(" + e.toString() + "). adding empty string.");
                 icons.put(packageName, encodedImage);
                 continue;
             }
             // Before API 26, app icons are cast directly to BitmapDrawable. Any other drawable
             // type throws ClassCastException there and ends the whole request.
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                 Bitmap bitmap=((BitmapDrawable)appIcon).getBitmap();
                 ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                 // PNG is lossless, so the quality argument 0 is ignored.
                 bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayBitmapStream);
                 byteArray = byteArrayBitmapStream.toByteArray();
             } else {
                 Bitmap bitmap = getBitmapFromDrawable(appIcon);
                 ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                 bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayBitmapStream);
                 byteArray = byteArrayBitmapStream.toByteArray();
             }
             // Base64.DEFAULT inserts a line break every 76 output characters, so consumers must
             // accept embedded newlines.
             encodedImage = Base64.encodeToString(byteArray, 0, byteArray.length, Base64.DEFAULT);
             icons.put(packageName, encodedImage);
         }
         res.put("value", icons);
         res.put("errorCode", Types.ErrorCode.success.ordinal());
        }
        catch (Exception e)
        {
            Logger.debug(MessageFormatter.appendException(e, MessageFormatter.builder("[ExecuteInternal][getApplicationIcons] EXCEPTION: ")));
        }

        promise.resolve(res);
    }

    /**
     * Resolves with a flat object whose "result" is the JSONArray of counts from FilesLister and
     * whose "value" is empty. A JSON error leaves the object partly filled.
     */
    public void getMultimedia(final short keyCode, final JSONArray parameters, Promise promise)
    {
        JSONObject jObjParent = new JSONObject();
        try
        {
            JSONArray count= FilesLister.getInstance().getCount();
            Types.ErrorCode ec = Types.ErrorCode.success;

            jObjParent.put("type", keyCode);
            jObjParent.put("value","");
            jObjParent.put("errorCode", ec.ordinal());
            jObjParent.put("result", count);
        }
        catch (JSONException exception)
        {
            Logger.log("[ExecuteInternal] Exception (getMultimedia): " + exception.getClass().getSimpleName());
        }
        promise.resolve(jObjParent);
    }

    /**
     * Opens the recent-apps screen by reaching the status bar service through reflection on hidden
     * framework classes. The binder from ServiceManager.getService("statusbar") names its
     * interface class through its descriptor. That interface's nested class provides asInterface,
     * which wraps the binder as a proxy, and toggleRecentApps is invoked on that proxy. Any
     * failure along the chain is caught and leaves the parent object empty; the code is reported
     * under "key" rather than "type".
     */
    public void launchRecentApps(final short keyCode, final JSONArray parameters, Promise promise)
    {
        Logger.log("[ExecuteInternal] Executing launchRecentApps");

        Types.ErrorCode ec = Types.ErrorCode.generalError;

        JSONObject jObjectParent = new JSONObject();
        JSONObject jObject = new JSONObject();

        try
        {
            // Toggles the recents screen through the hidden status bar service
            final Class<?> c = Class.forName("android.os.ServiceManager");
            final Method m1 = c.getMethod("getService", String.class);
            // A null receiver is used because getService and asInterface are static.
            Object receiver = null;
            final IBinder b = (IBinder)m1.invoke(receiver, "statusbar");
            final Class<?> c2 = Class.forName(b.getInterfaceDescriptor());
            // The first class returned by getClasses is taken as the one offering asInterface; if
            // another class came first, getMethod would throw NoSuchMethodException.
            final Class<?> c3 = c2.getClasses()[0];
            final Method m2 = c3.getMethod("asInterface", IBinder.class);
            receiver = null;
            final Object i = m2.invoke(receiver, b);
            final Method m3 = c2.getMethod("toggleRecentApps");
            m3.setAccessible(true);
            m3.invoke(i);
            ec = Types.ErrorCode.success;
            jObject.put("key", keyCode);
            jObject.put("value","");
            jObject.put("errorCode", ec.ordinal());

            jObjectParent.put("result", jObject);
        }
        catch (Exception exception)
        {
            Logger.log("[ExecuteInternal] Exception (launchRecentApps): " + exception.getClass().getSimpleName());
        }
        finally
        {
            promise.resolve(jObjectParent);
        }
    }

    /**
     * Opens this app's own details page in system settings, ignoring the key code and parameters.
     * It resolves with null once the settings activity returns, whatever its result code.
     */
    public void openAppSettings(final short keyCode, final JSONArray parameters, final Promise promise)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));

        ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable()
        {
            @Override
            public void run(int resultCode, Intent data)
            {
                promise.resolve(null);
            }
        });
    }

    /**
     * Starts the package's default launch activity. getLaunchIntentForPackage returns null for a
     * package that is not installed or has no launcher entry, which is reported as generalError.
     * The type is added before anything else can fail, and the flat result is resolved on both the
     * success path and the exception path.
     */
    public void openApplicationByPackageName(final short keyCode, final JSONArray parameters, Promise promise)
    {
        Logger.log("[ExecuteInternal][openApplication] Opening application by name");
        JSONObject jObject = new JSONObject();
        try
        {
            jObject.put("type", keyCode);

            String packageName = parameters.getJSONObject(0).getString("value").trim();
            Logger.log("[ExecuteInternal][openApplication] packageName: " + packageName);

            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent!=null)
            {
                Logger.debug("[ExecuteInternal][openApplication] valid launch intent, starting");
                mContext.startActivity(intent);
                jObject.put("errorCode", Types.ErrorCode.success.ordinal());
                Logger.debug("[ExecuteInternal][openApplication] application started");
            }
            else
            {
                Logger.debug("[ExecuteInternal][openApplication] invalid launch intent");
                jObject.put("errorCode", Types.ErrorCode.generalError.ordinal());
            }
            promise.resolve(jObject);
        }
        catch (Exception exception)
        {
            Logger.debug(MessageFormatter.appendThrowable(exception, MessageFormatter.builder("[ExecuteInternal][openApplication] Exception: ")));
            promise.resolve(jObject);
        }
    }

    /**
     * Reports only errorCode: success when ApplicationUtils started the details screen for the
     * trimmed package name, generalError when it did not. A missing parameter leaves the object
     * empty.
     */
    public void openApplicationInfo(final short keyCode, final JSONArray parameters, Promise promise)
    {
        JSONObject jObject = new JSONObject();
        try
        {
            String packageName = parameters.getJSONObject(0).getString("value").trim();
            jObject.put("errorCode", ApplicationUtils.StartAppDetailsScreen(mContext, packageName) ? Types.ErrorCode.success.ordinal() : Types.ErrorCode.generalError.ordinal() );
        }
        catch (Exception exception)
        {
            Logger.debug(MessageFormatter.appendThrowable(exception, MessageFormatter.builder("[ExecuteInternal][openApplicationInfo] Exception: ")));

        }
        promise.resolve(jObject);
    }

    /**
     * Opens the URL from the first parameter in whatever app handles it. For an empty string, it
     * instead launches the main screen of the app that would handle a plain web URL. The code is
     * reported under "key", as in launchRecentApps, and any exception leaves the parent object
     * empty.
     */
    public void openBrowser(final short keyCode, final JSONArray parameters, Promise promise)
    {
        Logger.log("[ExecuteInternal] Executing openBrowser");

        Types.ErrorCode ec = Types.ErrorCode.generalError;

        JSONObject jObjectParent = new JSONObject();
        JSONObject jObject = new JSONObject();

        try
        {
            final String href = (parameters != null) ? parameters.getJSONObject(0).getString("value") : null;

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(href));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (href != null && !href.isEmpty())
            {
                mContext.startActivity(intent);
            }
            else
            {
                // No URL given: open the default browser on its main screen
                final PackageManager packageManager = mContext.getPackageManager();

                Intent checkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
                // resolveActivityInfo returns null when no app handles web URLs; the following
                // lines then throw, which ends in the empty-object response.
                ActivityInfo ai = checkIntent.resolveActivityInfo(packageManager, 0);

                Intent intent2 = new Intent(Intent.ACTION_MAIN);

                // An explicit ACTION_MAIN intent opens that app's main screen without loading any
                // page.
                intent2.setClassName(ai.packageName, ai.name);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent2);
            }
            ec = Types.ErrorCode.success;

            jObject.put("key", keyCode);
            jObject.put("value","");
            jObject.put("errorCode", ec.ordinal());

            jObjectParent.put("result", jObject);
        }
        catch (Exception exception)
        {
            Logger.log("[ExecuteInternal] Exception (openBrowser): " + exception.getClass().getSimpleName());
        }
        finally
        {
            promise.resolve(jObjectParent);
        }
    }

    /**
     * Opens the dialer prefilled with the first parameter, using ACTION_DIAL so that no call is
     * placed until the user confirms. The number is appended to "tel:" unencoded. Only JSON errors
     * are caught here, and they leave errorCode missing from the flat result.
     */
    public void openDialer(final short keyCode, final JSONArray parameters, Promise promise)
    {
        JSONObject jObject = new JSONObject();

        //Target Error code
        Types.ErrorCode ec = Types.ErrorCode.generalError;

        try {
            jObject.put("type", keyCode);
            jObject.put("value", "");

            String phoneNumber = parameters.getJSONObject(0).getString("value");

            if (phoneNumber!=null)
            {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

                // If we get here, the request processed successfully
                ec = Types.ErrorCode.success;
            }

            jObject.put("errorCode", ec.ordinal());
        } catch (JSONException e)
        {
            Logger.debug(MessageFormatter.appendException(e, MessageFormatter.builder("[ExecuteInternal][openDialer] Exception while parsing params: ")));
        }

        promise.resolve(jObject);
    }

    /**
     * Deletes the telephony provider's carriers/restore URI, which asks the provider to restore
     * the default access point list. success requires the delete to report more than zero rows; an
     * exception such as a SecurityException keeps generalError. The response is built in a
     * separate try, so it is produced even when the delete failed.
     */
    public void resetApn(final short keyCode, final JSONArray parameters, Promise promise)
    {
        Types.ErrorCode ec = Types.ErrorCode.generalError;

        JSONObject jObjectParent = new JSONObject();
        JSONObject jObject = new JSONObject();

        try
        {
            int ret = mContext.getContentResolver().delete(Uri.parse("content://telephony/carriers/restore"), null, null);
            if (ret > 0)
            {
                // If we get here, the request processed successfully
                ec = Types.ErrorCode.success;
            }
        }
        catch (Exception exception)
        {
            Logger.log(MessageFormatter.appendThrowable(exception, MessageFormatter.builder("[ExecuteInternal] Exception (resetApn): ")));
        }

        try
        {
            jObject.put("type", keyCode);
            jObject.put("value","");
            jObject.put("errorCode", ec.ordinal());

            jObjectParent.put("result", jObject);
        }
        catch (JSONException exception)
        {
            Logger.log("[ExecuteInternal] Exception (resetApn): " + exception.getClass().getSimpleName
                    ());
        }

        promise.resolve(jObjectParent);
    }

    /**
     * Closes system dialogs, then starts a DianogsticsHandler with the key code, message id,
     * promise, a chat id from parameters[0] and optional data from the key/value array in
     * parameters[1]; the handler owns and resolves the promise. With key code 2 and data present,
     * fakeSkip is set to true in that data before the handler sees it. Exceptions are only logged,
     * and this method then leaves the promise unresolved.
     */
    public void startDiagnosticTest(final short keyCode, final JSONArray parameters, Promise promise, int messageId)
    {
        Logger.log("[ExecuteInternal] Executing Diagnostic Test");

        try
        {
            ApplicationUtils.CloseSystemDialogs(mContext);

            String chatID = null;
            JSONObject data = null;

            if (parameters != null)
            {
                chatID = (parameters.length() > 0) ? parameters.getJSONObject(0).getString("value") : null;
                data = (parameters.length() > 1) ? Logger.fromKeyValueArray(parameters.getJSONObject(1).getJSONArray("value")) : null;
            }

            if ( keyCode == 2 && data != null)
            {
                Logger.log("[ExecuteInternal] Auto skipping the test as requested by user");
                data.put("fakeSkip",true);
            }

            new DianogsticsHandler(keyCode, messageId, mContext, promise, chatID, data);

        }
        catch (Exception exception)
        {
            Logger.log(MessageFormatter.appendThrowable(exception, MessageFormatter.builder("[ExecuteInternal] Exception (startDiagnosticTest):")));
        }
    }

    /**
     * Calls startTransfer by reflection so this class works without that module present; when it
     * is missing the promise resolves with no results.
     */
    public void startTransfer(final Context context, final short keyCode, final JSONArray parameters, Promise promise)
    {

        try {
            Class<?> cls = Class.forName("com.dortatix.framework.external.Web2Go");
            cls.getMethods();
            Method m = cls.getMethod("startTransfer", Context.class, Activity.class, JSONArray.class, Promise.class);
            // The target method is static, so the receiver is null; it receives the host service's
            // current activity and this promise, which passes to it. InvocationTargetException
            // wraps any exception thrown inside startTransfer, so such failures also resolve with
            // an empty JSONArray below.
            m.invoke(null, context, FrameworkHostService.currentActivity, parameters, promise);
        } catch (ClassNotFoundException e) {
            Logger.debug("[ExecuteInternal][startTransfer] EXCEPTION: " + e.toString());
            promise.resolve(new JSONArray());
        } catch (NoSuchMethodException e) {
            Logger.debug("[ExecuteInternal][startTransfer] EXCEPTION: " + e.toString());
            promise.resolve(new JSONArray());
        } catch (InvocationTargetException e) {
            Logger.debug("[ExecuteInternal][startTransfer] EXCEPTION: " + e.toString());
            promise.resolve(new JSONArray());
        } catch (IllegalAccessException e) {
            Logger.debug("[ExecuteInternal][startTransfer] EXCEPTION: " + e.toString());
            promise.resolve(new JSONArray());
        }
    }

    /**
     * Asks the permission manager to show the usage-access screen. Once the manager's promise
     * triggers, this method resolves with the type and success, without inspecting the data it was
     * triggered with.
     */
    public void startUsageStatsPermissionScreen(final short keyCode, final JSONArray parameters, final Promise promise)
    {
        final JSONObject res = new JSONObject();

        PermissionManager permissionManager = PermissionManager.GetInstance(mContext);

        permissionManager.RequestPackageUsageStatsPermission(mContext, true, null, null).then(new Promise.TriggerListener()
        {
            @Override
            public void onTrigger(Object receivedData)
            {
                try
                {
                    res.put("type", keyCode);
                    res.put("errorCode", Types.ErrorCode.success.ordinal());
                }
                catch (final JSONException exception)
                {
                    Logger.debug("[ExecuteInternal][startUsageStatsPermissionScreen] Exception: " + exception.getClass().getSimpleName());
                }

                promise.resolve(res);
            }
        });
    }
}
