/*
 * Starts an accessibility-driven walkthrough of the system Settings app from a JSON request and
 * reports its outcome through a Promise. runGuideMe checks the API level and the accessibility
 * permission, then turns the instructions into entries through getGuideInstructions, keeping one
 * per order number. It builds GuideSessionParams, opens Settings, starts
 * InternalAccessibilityService, registers a finish callback and broadcasts a start-session intent.
 * The callback turns the finished entry list into JSON with getPerformedSteps, then either
 * resolves the promise or, for a restart action, emits an event on it. setServiceMethodsMap
 * exposes runGuideMe and runSampleGuideMe by method name.
 */
package com.dortatix.framework.services.guidance;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.view.DisplayCutout;

import com.dortatix.framework.services.Service;
import com.dortatix.diagnostics.ActivityForResult;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.frameworkhost.FrameworkHostService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guidance extends Service {

    /**
     * The major OS version comes from Build.VERSION.RELEASE by cutting at the first dot, so "12.1"
     * gives 12 and "13" stays 13.
     */
    private ArrayList<Entry> getGuideInstructions(JSONArray instructions) throws JSONException {
        int osVersion;
        try {
            String newRelease = Build.VERSION.RELEASE;
            int indexOfDot = newRelease.indexOf(".");
            if (newRelease.contains(".")) {
                newRelease = newRelease.substring(0, indexOfDot);
            }
            osVersion = Integer.parseInt(newRelease);
        }
        catch (final Exception e) {
            Logger.log(MessageFormatter.format("[Guidance] (getGuideInstructions) failed to get device os version ", e));
            // A release string that fails to parse falls back to version 6.
            osVersion = 6;
        }

        ArrayList<Entry> ent = new ArrayList<>();
        for( int i = 0; i < instructions.length(); i++) {
            // First-step is tied to array index 0, not to the first entry actually kept.
            boolean isFirstStep = i == 0;
            JSONObject obj = instructions.getJSONObject(i);

            // A missing operatingSystemVersion reads as 0, which marks a generic entry that
            // applies to any version.
            int entryOsVersion = obj.optInt("operatingSystemVersion", 0);
            int entryNumber = obj.getInt("order");
            // If entry doesn't have os specific version then take the first one.
            if (entryOsVersion == 0 || (entryOsVersion == osVersion)) {
                // An entry for the device's version wins whatever the array order. On version 12
                // with [{order 1, os 0}, {order 1, os 12}], the generic entry is added and then
                // replaced. In the reverse array order, the generic entry is skipped because order
                // 1 already exists. Entries for other versions are dropped, and a replacement is
                // appended at the end, so list order follows acceptance.
                if (entryOsVersion == 0 && isEntryNumberExist(ent, entryNumber)) {
                    continue;
                }
                // If entry already exist with OS 0 then remove it and insert current entry.
                if (entryOsVersion == osVersion && isEntryNumberExist(ent, entryNumber)) {
                    removeEntryFromList(ent, entryNumber);
                }
                // Insert the current entry to the list.
                String name = obj.getString("entryName");
                // A missing key yields an empty string here, which getEntryType maps to TextView.
                String type = obj.optString("entryType");
                // A value of -1 marks the order number as not configured.
                int entryOrderNumber = obj.optInt("entryOrderNumber", -1);
                boolean elementContainEntryName = obj.optBoolean("elementContainEntryName", false);
                String text = obj.getString("instruction");
                JSONArray skippableText = obj.optJSONArray("skipWhereText");
                boolean hasNextButton = obj.optBoolean("hasNextButton", false);
                boolean shouldForceMaxWidth = obj.optBoolean("forceMaxWidth", false);
                Entry e = new Entry(name, text, entryNumber, getEntryType(type), hasNextButton, skippableText, elementContainEntryName, isFirstStep, entryOrderNumber, shouldForceMaxWidth);
                ent.add(e);
            }
        }
        return ent;
    }

    /**
     * Names must match an enum constant exactly, with case; valueOf throws on an unknown or empty
     * name, and the catch turns that into TextView.
     */
    private Entry.EntryType getEntryType(String type) {
        Entry.EntryType entryType;
        try {
            entryType = type == null ? Entry.EntryType.TextView : Entry.EntryType.valueOf(type);
        }catch (Exception e) {
            entryType = Entry.EntryType.TextView;
        }
        return entryType;
    }
    /**
     * Removes every entry carrying the number, in place; using the iterator's remove avoids a
     * ConcurrentModificationException.
     */
    private ArrayList<Entry> removeEntryFromList(ArrayList<Entry> ent, int entryNumber) {
        Iterator<Entry> iter = ent.iterator();
        while (iter.hasNext()) {
            Entry e = iter.next();
            if (e.getEntryNumber() == entryNumber) {
                iter.remove();
            }
        }
        return ent;
    }

    private boolean isEntryNumberExist(ArrayList<Entry> ent, int entryNumber) {
        for (Entry e : ent){
            if(e.getEntryNumber() == entryNumber){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one object per entry in list order; an entry whose put fails is logged and left out
     * of the array.
     */
    private JSONArray getPerformedSteps(ArrayList<Entry> mOrderedEntries) {

        JSONArray guidePerformedSteps = new JSONArray();

        for (Entry e : mOrderedEntries) {
            JSONObject jsonResponse = new JSONObject();
            try {
                jsonResponse.put("entryName", e.getName());
                jsonResponse.put("order", e.getEntryNumber());
                jsonResponse.put("hasNextButton", e.hasNextButton());
                jsonResponse.put("isSkippableStep", e.isSkippableStep());

                guidePerformedSteps.put(jsonResponse);
            }
            catch (Exception ex) {
                Logger.log(MessageFormatter.format("[Guidance] (getPerformedSteps) failed to build guide result: ", ex));
            }
        }
        return guidePerformedSteps;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the
     * identifier is not found.
     */
    public static int getStatusBarHeight(Context c) {
        Resources resources = c.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0
                ?  resources.getDimensionPixelSize(id)
                : 0;
    }

    public Promise runGuideMe(JSONObject guideParams, Promise promise) {
        // Rejects with "notSupported" below API 22 and "missingPermission" when the accessibility
        // service is off, before any parsing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
            promise.reject("notSupported");
            return promise;
        }
        else if (!PermissionManager.hasAccessibilityServiceEnabled(mContext.getApplicationContext())) {
            promise.reject("missingPermission");
            return promise;
        }

        JSONArray supportedPackageNames;
        String baseline;
        ArrayList<Entry> guideInstructions;
        // A missing baseline or instructions array, or any instruction lacking order, entryName or
        // instruction, rejects with null.
        try {
            baseline = guideParams.getString("baseline");
            guideInstructions = getGuideInstructions(guideParams.getJSONArray("instructions"));
            supportedPackageNames = guideParams.optJSONArray("supportedPackageNames");

        } catch (JSONException e) {
            Logger.log(MessageFormatter.format("[Guidance] (runGuideMe) failed to get test params ", e));
            promise.reject(null);
            return promise;
        }
        // Defaults are a 30000 ms step timeout and a fixed highlight color.
        int stepTimeout = guideParams.optInt("stepTimeout", 30 *1000);
        boolean showInstructionsBoxOnGuideEnd = guideParams.optBoolean("showInstructionsBoxOnGuideEnd", false);
        String focusedAreaColor = guideParams.optString("focusedAreaColor", "#2196F3");
        String fontPath = guideParams.optString("fontPath");

        JSONObject menuParams = guideParams.optJSONObject("menuParams");
        JSONObject oopsClickDialogParams = guideParams.optJSONObject("oopsClickDialogParams");
        JSONObject guideCompleteDialogParams = guideParams.optJSONObject("guideCompleteDialogParams");

        // Only the Settings baseline, compared case-insensitively, proceeds; any other value
        // rejects with null.
        if (baseline.equalsIgnoreCase(IPC.Baseline.Settings.name().toLowerCase())){

            // Stays 0 below API 28, with no host activity, with no cutout, or on failure;
            // otherwise it holds the top safe inset in pixels.
            int displayCutoutHeight = 0;

            // Need to fix the coordinates on devices with notches (i.e from Android P and above)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    if (FrameworkHostService.activity != null) {
                        // getRootWindowInsets can return null when the view is not attached; the
                        // resulting exception is caught and the height stays 0.
                        DisplayCutout displayCutout = FrameworkHostService.activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                        if (displayCutout != null) {
                            displayCutoutHeight = displayCutout.getSafeInsetTop();
                        }
                    }
                } catch (Exception e) {
                    Logger.log(MessageFormatter.format("[Guidance] (runGuideMe) Exception while reading " +
                            "displayCutout rects:", e));
                }
            }

            GuideSessionParams sessionParams;
            try {
                // Any exception from this constructor rejects with null before Settings or the
                // service is launched.
                sessionParams = new GuideSessionParams(mContext, stepTimeout, focusedAreaColor, guideInstructions, menuParams,
                        oopsClickDialogParams, guideCompleteDialogParams, fontPath, supportedPackageNames, showInstructionsBoxOnGuideEnd);
            }
            catch (Exception e){
                promise.reject(null);
                return promise;
            }

            // Settings opens in a new task that is cleared, kept out of history and excluded from
            // recents.
            ActivityForResult.startActivityForResult(mContext, new Intent(android.provider.Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK), null);

            Context context = mContext.getApplicationContext();
            Intent intent = new Intent(context, InternalAccessibilityService.class);
            mContext.startService(intent);

            // The callback is registered before the start broadcast, so it is in place when the
            // session is asked to start.
            InternalAccessibilityService.initOnGuideFinishCallback(new InternalAccessibilityService.GuideMeCallback() {
                @Override
                public void restartCurrentGuide() {
                    // A restart re-runs the whole flow with the same params and promise: it
                    // re-parses the instructions, reopens Settings and re-registers the callback.
                    runGuideMe(guideParams, promise);
                }

                @Override
                public void onGuideFinished(boolean isGuideEnd, ArrayList<Entry> entryList, IPC.FinishGuideReason finishGuideReason, IPC.FinishGuideViewType promptedFinishViewType, IPC.FinishGuideSelectedAction finishGuideSelectedAction) {
                    // The finally block settles or emits even when building the result fails
                    // partway, so the caller can receive a partial result.
                    JSONObject guideResult = new JSONObject();
                    try {
                        guideResult.put("performedSteps", getPerformedSteps(entryList));
                        guideResult.put("finishGuideReason", finishGuideReason.name());
                        if(promptedFinishViewType != null) {
                            guideResult.put("promptedFinishView", promptedFinishViewType.name());
                        }
                        if (finishGuideSelectedAction != null){
                            guideResult.put("finishGuideSelectedAction", finishGuideSelectedAction.name());
                        }
                    }
                    catch (Exception e) {
                        Logger.log("[Guidance] (onGuideFinished) failed to build guide result: " + e);
                    }
                    finally {
                        // A restart emits a guideEvent wrapper, leaving the flow open; every other
                        // outcome resolves the promise with the plain result.
                        if (IPC.FinishGuideSelectedAction.RestartGuide.equals(finishGuideSelectedAction)){
                            // A restart wraps the result as a "guideEvent" and leaves the promise
                            // open for the restarted run.
                            JSONObject guideEvent = new JSONObject();
                            try {
                                guideEvent.put("name", "guideEvent");
                                guideEvent.put("data", guideResult);
                            }
                            catch (JSONException e) {
                                Logger.log(MessageFormatter.format("[Guidance] (onGuideFinished) failed to build guide event: ", e));
                            }
                            promise.emitEvent(guideEvent);
                        }
                        else {
                            promise.resolve(guideResult);
                        }
                    }
                }
            });

            (LocalBroadcastManager.getInstance(mContext))
                    .sendBroadcast(new Intent("action.accessibility.service.startSession")
                        .putExtra("displayCutoutHeight", displayCutoutHeight)
                        .putExtra("sessionParams", sessionParams));
            // Returned still pending, after the broadcast that carries the cutout height and
            // session params; onGuideFinished settles it later.
            return promise;
        }
        else {
            promise.reject(null);
            return promise;
        }
    }

    /**
     * Each call creates a fresh Promise, so each run reports separately.
     */
    public Promise runGuideMe(JSONObject params) {
        Promise promise = new Promise();
        return runGuideMe(params, promise);
    }

    /**
     * Builds a fixed four-step generic guide with orders 0 to 3 plus menu styling. A JSONException
     * is only logged, and runGuideMe then runs with whatever was built.
     */
    public Promise runSampleGuideMe() {

        JSONObject guideParams = new JSONObject();
        try {
            guideParams.put("baseline", "Settings")
                .put("focusedAreaColor", "#0C9ED9")
                .put("stepTimeout", 30 * 1000)
                .put("instructions", new JSONArray()
                    .put(new JSONObject()
                        .put("entryName", "Connections")
                        .put("instruction", "Connections instructions")
                        .put("operatingSystemVersion", 0)
                        .put("order", 0))
                    .put(new JSONObject()
                        .put("entryName", "Data usage")
                        .put("instruction", "Data usage instructions")
                        .put("operatingSystemVersion", 0)
                        .put("order", 1))
                    .put(new JSONObject()
                        .put("entryName", "Mobile data")
                        .put("instruction", "Mobile data instructions")
                        .put("operatingSystemVersion", 0)
                        .put("order", 2))
                    .put(new JSONObject()
                        .put("entryName", "finishGuide")
                        .put("instruction", "Done! instructions")
                        .put("operatingSystemVersion", 0)
                        .put("order", 3)));

            guideParams.put("menuParams", new JSONObject()
                .put("exitMenuButtonText", "EXIT GUIDE MODE")
                .put("exitMenuButtonColor", "#0057B8")
                .put("exitMenuButtonTextSize", 12)
                .put("instructionsMenuColor", "#5A5A5A")
                .put("instructionsMenuTextSize", 14));
        } catch (JSONException e) {
            Logger.log(MessageFormatter.format("[Guidance] (runSampleGuideMe) Exception ", e));
        }

        return runGuideMe(guideParams);
    }

    @Override
    public void setServiceMethodsMap() {
        // The three maps are keyed by method name and must agree. runGuideMe takes one JSONObject
        // parameter named "instructions", which is the whole params object.
        mServiceMethodsMap.put(IPC.request.RUN, "runSampleGuideMe");
        mServiceMethodsMap.put(IPC.request.RUN_GUIDE_ME, "runGuideMe");

        mNativeMethodParamNames.put("runSampleGuideMe", new String[]{});
        mNativeMethodParamNames.put("runGuideMe", new String[]{"instructions"});

        mNativeMethodParamTypes.put("runSampleGuideMe", new Class<?>[]{});
        mNativeMethodParamTypes.put("runGuideMe", new Class<?>[]{JSONObject.class});
    }

    @Override
    public void setServiceName() {
        // The name "guidance" is stored in mServiceName, which the base Service class reads.
        mServiceName = "guidance";
    }
}
