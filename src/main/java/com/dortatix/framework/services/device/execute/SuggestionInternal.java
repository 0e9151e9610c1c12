/*
 * Turns a suggestion command into an on-screen settings or app page. The public handleSuggestion
 * reads the suggestion id from the command's JSON, and the private overload maps that id to a
 * small integer and then to one launcher method. The resulting Result is packed into JSON and
 * handed to the promise. Each launcher builds an Intent, checks that it can start, starts it, and
 * only then sets the answer to true with the continueOnDevice error code, so an untouched Result
 * means nothing was opened. The only state shared across calls is mContext, and the generic
 * launcher blocks its calling thread until the started screen reports back.
 */
package com.dortatix.framework.services.device.execute;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.Types;
import com.dortatix.diagnostics.ActivityForResult;

import app.res.ids.promise.Promise;
import app.common.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionInternal {
    /**
     * Context used for every package-manager lookup, clipboard access and activity start in this
     * class; the constructor stores it as given.
     */
    public Context mContext;


    public SuggestionInternal(Context context) {
        this.mContext = context;
    }

    /**
     * Maps the suggestion id to a screen and opens it.
     *
     * @param suggestionTargetId from command
     */
    private Result handleSuggestion(String suggestionTargetId) {

        // Returned as constructed when the id matches no case, so the caller then sees no answer
        // set by this class.
        Result result = new Result();
        // A second instance on the same context does the launching; the only thing it shares with
        // this one is mContext.
        SuggestionInternal suggestionInternal = new SuggestionInternal(mContext);
        // Stays -1 when no id matches, which sends the second switch to its default branch.
        // Example: "suggestionNFCSettingsScreen" becomes 6, which opens NFC settings.
        int sugesstionState = -1;

        // Switching on a String calls hashCode on it, so a null id throws NullPointerException
        // here. The public overload catches it and resolves the promise with an empty JSON object.
        switch (suggestionTargetId) {
            case "suggestionAboutScreen":
                sugesstionState = 0;
                break;
            case "suggestionMobileNetworksScreen":
                sugesstionState = 1;
                break;
            case "suggestionLanguageAndInputScreen":
                sugesstionState = 2;
                break;
            case "suggestionWifiNetworksScreen":
                sugesstionState = 3;
                break;
            case "suggestionPowerSavingModeScreen":
                sugesstionState = 4;
                break;
            case "suggestionAccountsSettingsScreen":
                sugesstionState = 5;
                break;
            case "suggestionNFCSettingsScreen":
                sugesstionState = 6;
                break;
            case "suggestionSoundsAndVibrationScreen":
                sugesstionState = 7;
                break;
            case "suggestionWifiSettingsScreen":
                sugesstionState = 8;
                break;
            case "suggestionCallsSettingsScreen":
                sugesstionState = 9;
                break;
            case "suggestionBackAndRestoreScreen":
                sugesstionState = 10;
                break;
            case "suggestionBluetoothSettingsScreen":
                sugesstionState = 11;
                break;
            case "suggestionHTCDiagnosticsAppScreen":
                sugesstionState = 12;
                break;
            case "suggestionBatteryScreen":
                sugesstionState = 13;
                break;
            case "suggestionDeveloperOptionsScreen":
                sugesstionState = 14;
                break;
            case "suggestionCameraInfo":
                sugesstionState = 15;
                break;
            case "suggestionApplicationManager":
                sugesstionState = 16;
                break;
            case "suggestionMemoryInfo":
                sugesstionState = 17;
                break;
            case "suggestionDeviceSettings":
                sugesstionState = 18;
                break;
            case "suggestionDisplaySettingsScreen":
                sugesstionState = 19;
                break;
            case "suggestionWallpaperPicker":
                sugesstionState = 20;
                break;
            case "suggestionDialerSprintMenu":
                sugesstionState = 21;
                break;
            case "suggestionOpenDefaultBrowser":
                sugesstionState = 22;
                break;
            case "suggestionOpenBrowserInfo":
                sugesstionState = 23;
                break;
            case "suggestionDataUsageScreen":
                sugesstionState = 24;
                break;
            case "suggestionDialerPrlUpdate":
                sugesstionState = 25;
                break;
            case "suggestionPowerHTC":
                sugesstionState = 26;
                break;
            case "suggestionAirplaneModeScreen":
                sugesstionState = 27;
                break;
            case "suggestionInternalStorageScreen":
                sugesstionState = 28;
                break;
            case "suggestionExternalStorageScreen":
                sugesstionState = 29;
                break;
            case "suggestionSecurityScreen":
                sugesstionState = 30;
                break;
            case "suggestionApnScreen":
                sugesstionState = 31;
                break;
            case "suggestionAutoRestart":
                sugesstionState = 32;
                break;
            case "suggestionDeviceAdminScreen":
                sugesstionState = 33;
                break;
        }


        // Second stage turns the number into one launch: cases marked GENERAL pass an action
        // string, while the others name a package and activity class directly or use a dedicated
        // helper.
        switch (sugesstionState) {

            case 0: // Execute Intent - GENERAL
                // Open "About Phone" on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.DEVICE_INFO_SETTINGS");
                break;
            case 1: // Execute Intent - GENERAL
                // Open "Roaming" on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.DATA_ROAMING_SETTINGS");
                break;
            case 2: // Execute Intent- GENERAL
                // Open "Language & Input" on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.INPUT_METHOD_SETTINGS");
                break;
            case 3: // Execute Intent - GENERAL
                // Open "WIFI on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.WIFI_SETTINGS");
                break;
            case 4: // Execute Intent - GENERAL
                // Open "Power saving mode" on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.BATTERY_SAVER_SETTINGS");
                // Relies on redirectToGenericIntentScreens leaving the answer unset when the
                // action does not resolve or starting throws; only in that case is the explicit
                // settings component tried instead.
                if(result.getAnswer() == null){
                    // If there is no generic - open NOTgeneric
                    result = suggestionInternal.redirectToNotGenericIntentScreens("com.android.settings", "com.android.settings.Settings$GenericPowerSavingModeActivity");
                }
                break;
            case 5: // Execute Intent - GENERAL
                // Open Accounts on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.SYNC_SETTINGS");
                break;
            case 6: // Execute Intent - GENERAL
                // Open NFC on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.NFC_SETTINGS");
                break;

            case 7: // Execute Intent - GENERAL
                // Open "Sounds and Vibrations" on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.SOUND_SETTINGS");
                break;
            case 8: // Execute Intent - GENERAL
                // Open "Wireless" on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.WIRELESS_SETTINGS");
                break;
            case 9: // Execute Intent - NO GENERAL
                // Open Call Settings on phone
                result = suggestionInternal.redirectToNotGenericIntentScreens("com.android.phone", "com.android.phone.callsettings.CallSettingsActivity");
                break;
            case 10: // Execute Intent - GENERAL
                // Open Backup & Reset on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.PRIVACY_SETTINGS");
                // Same fallback as case 4: the explicit component is tried only when the
                // PRIVACY_SETTINGS action could not be started.
                if(result.getAnswer() == null){
                    // If there is no generic - open NOTgeneric
                    result = suggestionInternal.redirectToNotGenericIntentScreens("com.android.settings", "com.android.settings.Settings$PrivacySettingsActivity");
                }
                break;
            case 11:
                // Open Bluetooth on general device settings
                // Execute Intent - GENERAL

                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.BLUETOOTH_SETTINGS");
                break;
            case 12: // Execute Intent - NO GENERAL (HTC Diagnostics)
                // If this package is not installed, isIntentWorks fails inside the explicit
                // launcher and the Result comes back with no answer.
                String packageName = "com.htc.guide";
                String name = "com.htc.guide.Diagnostic.DiagnosticActivity";
                result = suggestionInternal.redirectToNotGenericIntentScreens(packageName, name);
                break;
            case 13: // Execute Intent - GENERAL
                // Open Battery on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.intent.action.POWER_USAGE_SUMMARY");
                break;
            case 14: // Execute Intent - GENERAL
                // Open Development on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                break;

            case 15: // Execute Intent - GENERAL (Camera)
                // Opens the app details page of whichever app handles image capture, not the
                // camera itself.
                result = suggestionInternal.redirectToCameraInfoScreen();
                break;
            case 16: // Execute Intent - GENERAL (Application Manager)
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.APPLICATION_SETTINGS");
                break;

            case 17: // Execute Intent - NOT GENERAL
                // Open Memory info on general device settings
                result = suggestionInternal.redirectToNotGenericIntentScreens("com.android.settings", "com.android.settings.Settings$MemorySettingsActivity");
                break;

            case 18: // Execute Intent - GENERAL (Device Settings)
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.SETTINGS");
                break;

            case 19: // Execute Intent - GENERAL (Display)
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.DISPLAY_SETTINGS");
                break;

            case 20: // Execute Intent - NO GENERAL (WALL PAPER)
                result = suggestionInternal.redirectToWallPaperPicker();
                break;

            case 21: // Go to Dialer and type the secret prl dialing sprint: ##72786#
                // The code string is not dialled. It is put on the clipboard and the dialer opens
                // empty, so the user has to paste it.
                result = suggestionInternal.redirectToDialerWithClipboard("##72786#");
                break;

            case 22: // Open the default browser
                result = suggestionInternal.redirectToDefaultBrowser();
                break;

            case 23: // Go to Default BrowserInfo
                result = suggestionInternal.redirectToDefaultBrowserInfo();
                break;
            case 24: // Go to Data Usage screen
                // Data usage is reached only through this explicit component; there is no
                // action-based attempt first.
                result = suggestionInternal.redirectToNotGenericIntentScreens("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                break;
            case 25: // Go to Dialer and type the secret prl dialing PRL Update: ##873283#
                result = suggestionInternal.redirectToDialerWithClipboard("##873283#");
                break;
            case 26: // Execute Intent - NO GENERAL (HTC Power Saving)
                result = suggestionInternal.redirectToNotGenericIntentScreens("com.htc.htcpowermanager", "com.htc.htcpowermanager.PowerManagerActivity");
                break;
            case 27: // Execute Intent - GENERAL
                // Open Airplane mode on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.AIRPLANE_MODE_SETTINGS");
                break;
            case 28: // Execute Intent - GENERAL
                // Open Internal storage on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.INTERNAL_STORAGE_SETTINGS");
                break;
            case 29: // Execute Intent - GENERAL
                // Open External storage on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.MEMORY_CARD_SETTINGS");
                break;
            case 30: // Execute Intent - GENERAL
                // Open Security mode on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.SECURITY_SETTINGS");
                break;

            case 31: // Execute Intent - GENERAL
                // Open APN mode on general device settings
                result = suggestionInternal.redirectToGenericIntentScreens("android.settings.APN_SETTINGS");
                break;
            case 32: // Execute Intent - NO GENERAL Auto Restart
                result = suggestionInternal.redirectToNotGenericIntentScreens("com.android.settings", "com.android.settings.Settings$GeneralDeviceSettingsActivity");
                break;
            case 33: // Execute Intent - NO GENERAL Device admin
                result = suggestionInternal.redirectToNotGenericIntentScreens("com.android.settings", "com.android.settings.DeviceAdminSettings");
                break;

            // Reached for state -1, leaving result as created above.
            default:
                break;
        }


        return result;
    }

    private boolean isIntentWorks(Intent intent) {
        // resolveActivity with flags 0 returns null when no installed activity matches. A false
        // return therefore means startActivity would fail, and callers skip it and leave their
        // Result unset.
        if (intent != null && mContext.getPackageManager().resolveActivity(intent, 0) != null) {
            return true;

        }
        return false;
    }

    private Result redirectToDialerWithClipboard(String dialerCommand) {
        Result result = new Result();
        // ACTION_DIAL with no data opens the dialer with an empty number. NEW_TASK is needed
        // whenever mContext is not an Activity.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            if (isIntentWorks(intent)) {
                // Looper.prepare may run only once per thread, and the service's threads are
                // reused, so it runs only on a thread without a looper.
                if (Looper.myLooper() == null) Looper.prepare();
                // The clipboard is filled before the dialer starts, so the text is already there
                // when the screen appears.
                ClipboardManager clipMan = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, dialerCommand);
                clipMan.setPrimaryClip(clip);
                mContext.startActivity(intent);
                // The answer is set only after startActivity returns without throwing; any
                // exception skips these two lines and goes to the catch.
                result.setAnswer(true);
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            } else {
                Logger.e("[startActivity] cant open new intent - intent equals null");
            }
        } catch (Exception e) {
            Logger.e("[SuggestionInternal] Exception starting activity (redirectToDialerWithClipboard): " + e);
        }
        return result;
    }

    private Result redirectToGenericIntentScreens(String action) {
        Result result = new Result();
        // A new monitor is created for each call, so concurrent calls wait and wake independently
        // of one another.
        final Object lock = new Object();
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            if (isIntentWorks(intent)) {
                // The start call is made while this lock is held. A callback on another thread can
                // enter its own synchronized block only once wait releases the monitor, so its
                // notify cannot arrive before the wait begins.
                synchronized (lock) {
                    // Block until the started screen reports back
                    ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {
                        @Override
                        public void run(int requestCode, Intent intent) {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
                    try {
                        // Has no timeout. If the callback never fires, the calling thread stays
                        // blocked here and the method does not return.
                        lock.wait();
                    } catch (Exception e) {
                        Logger.e("[SuggestionInternal] failed to wait on object (redirectToNotGenericIntentScreens): " + e);
                    }
                }
                // Reached after the wait ends, and also when the wait itself throws, because that
                // exception is caught just above.
                result.setAnswer(true);
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            } else {
                // Also reached when the action does not resolve, which is what lets cases 4 and 10
                // try their fallback.
                Logger.e("[startActivity] cant open new intent - intent equals null");
            }
        } catch (Exception e) {
            Logger.e("[SuggestionInternal] Exception starting activity (redirectToGenericIntentScreens): " + e);
        }
        return result;
    }

    private Result redirectToWallPaperPicker() {
        Result result = new Result();
        // The resolve check runs on the bare wallpaper intent, while the chooser wrapping it below
        // is what actually starts.
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        try {
            if (isIntentWorks(intent)) {
                // The NEW_TASK flag goes on the chooser intent, since that is the activity started
                // from mContext.
                mContext.startActivity(Intent.createChooser(intent,
                        "Select Wallpaper").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result.setAnswer(true);
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            } else {
                Logger.e("[startActivity] cant open new intent - intent equals null");
            }
        } catch (Exception e) {
            Logger.e("[SuggestionInternal] Exception starting activity (redirectToWallPaperPicker): " + e);
        }
        return result;
    }


/**
     * Handle commands with result object
     *
     * @param commandId    id of the command
     * @param commandParam command parameters, the first holding the suggestion id under "value"
     * @param pr           Promise
     */
    public void handleSuggestion(int commandId, JSONArray commandParam, Promise pr) {
        // Entry point for the command. It always ends by resolving pr exactly once, in the finally
        // block.
        Logger.e("[SuggestionInternal] Executing handleSuggestion");
        // Starts as generalError, so if the launch step is never reached the default errorCode
        // stays generalError.
        Types.ErrorCode errorCode = Types.ErrorCode.generalError;
        JSONObject result = new JSONObject();
        JSONObject jsonObj = new JSONObject();
        try {
            String value;
            if (commandParam != null) {
                // Only the first array element is read. An empty array or a missing "value" key
                // throws JSONException, which is caught below and leaves result empty.
                JSONObject jsonParamObj = commandParam.getJSONObject(0);
                value = jsonParamObj.getString("value");
            } else {
                value = null;
            }
            // Defaults are written first. If anything after this throws, jsonObj is never attached
            // to result, and the promise receives {}.
            jsonObj.put("key", commandId);
            jsonObj.put("value", "");
            jsonObj.put("errorCode", errorCode.ordinal());
            Result res = handleSuggestion(value);
            // Overwrites the defaults. Example: commandId 7 with a successful launch gives
            // {"result":{"key":7,"value":true,"errorCode":<ordinal of continueOnDevice>}}, while a
            // failed launch gives "" as the value.
            jsonObj.put("value", res.getAnswer() != null ? res.getAnswer() : "");
            jsonObj.put("errorCode", res.getErrorCode().ordinal());
            result.put("result", jsonObj);
        } catch (Exception e) {
            Logger.e("[SuggestionInternal] Exception (handleSuggestion): " + e.getClass().getSimpleName());
        } finally {
            // Runs on success and on failure alike, so the caller's promise never stays pending
            // because of an exception in this method.
            pr.resolve(result);
        }
    }

    /**
     * Returns an unset Result when there is no package manager, when no app handles image capture,
     * or when starting the settings page throws.
     */
    public Result redirectToCameraInfoScreen() {
        Result result = new Result();
        PackageManager packageManager = mContext.getPackageManager();

        if (packageManager != null) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Finds the activity that would take a photo, and so the package of the camera app in
            // use.
            ComponentName cameraComponentName = cameraIntent.resolveActivity(packageManager);
            if (cameraComponentName != null) {
                String packageName = cameraComponentName.getPackageName();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    // Builds a URI of the form "package:<name>", which the app details settings
                    // screen reads to choose which app to show.
                    intent.setData(Uri.fromParts("package", packageName, null));
                    try {
                        // No resolve check is made before this call. A missing details screen
                        // throws, and the inner catch logs it, leaving the Result unset.
                        mContext.startActivity(intent);
                        result.setAnswer(true);
                        result.setErrorCode(Types.ErrorCode.continueOnDevice);
                    } catch (Exception e) {
                        Logger.e("[SuggestionInternal] Exception starting activity (redirectToCameraInfoScreen): " + e.getClass().getSimpleName());
                    }
                } catch (Exception e) {
                    Logger.e("[SuggestionInternal] Exception creating uri (redirectToCameraInfoScreen): " + e);
                }
            }
        }
        return result;
    }

    /**
     * Resolves which activity handles a plain web URL, then launches that exact component through
     * redirectToNotGenericIntentScreens, whose Result is returned.
     */
    public Result redirectToDefaultBrowser() {
        // Stays unset when no activity handles the web URL or the lookup throws; otherwise it is
        // replaced by the explicit launcher's Result.
        Result result = new Result();

        try {
            // A plain http URL, used only to ask which activity would open web links; it is never
            // loaded.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(browserIntent, 0);
            if (resolveInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                String name = resolveInfo.activityInfo.name;
                // Launches that exact package and class as ACTION_MAIN. If the resolved component
                // cannot be started that way, isIntentWorks fails and no answer is set.
                result = redirectToNotGenericIntentScreens(packageName, name);
            } else {
                Logger.e("[SuggestionInternal] No info for default browser");
            }
        } catch (Exception e) {
            Logger.e("[SuggestionInternal] Exception starting activity (redirectToDefaultBrowser): " + e);
        }

        return result;
    }

    public Result redirectToDefaultBrowserInfo() {
        // Unlike redirectToDefaultBrowser, this path makes no resolve check before starting
        // activities and relies on exceptions alone.
        Result result = new Result();
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            // Same lookup as redirectToDefaultBrowser. Only the package name is used here, to open
            // that app's details page.
            ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(browserIntent, 0);
            Intent intent;
            try {
                if (resolveInfo != null) {
                    String packageName = resolveInfo.activityInfo.packageName;

                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // "package:" plus the name gives the same URI form that Uri.fromParts produces
                    // in redirectToCameraInfoScreen.
                    intent.setData(Uri.parse("package:" + packageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } else {
                    Logger.e("[SuggestionInternal] No info for default browser");
                    // With no browser resolved, the whole installed apps list is shown instead of
                    // a single app's page.
                    intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                // Also catches a failed start of the details page, falling back to the apps list.
                // If this start throws too, the outer catch takes it and no answer is set.
                intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

            }
            // Set once any of the three screens has started without throwing, so true does not
            // tell which screen was opened.
            result.setAnswer(true);
            result.setErrorCode(Types.ErrorCode.continueOnDevice);
        } catch (Exception e) {
            Logger.e("[SuggestionInternal] Exception starting activity (redirectToDefaultBrowserInfo): " + e);
        }


        return result;
    }

    public Result redirectToNotGenericIntentScreens(String packageName, String name) {
        Result result = new Result();
        // An explicit component with ACTION_MAIN. It resolves only when that package and class
        // exist on the device, and that resolve check is what the fallbacks in cases 4 and 10
        // depend on.
        Intent newIntent = new Intent(Intent.ACTION_MAIN);
        newIntent.setComponent(new ComponentName(packageName, name));
        // NEW_TASK is needed whenever mContext is not an Activity, because this start happens
        // outside any task.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // When the component is not installed, this branch is skipped and the method returns
            // an unset Result with only a log line.
            if (isIntentWorks(newIntent)) {
                mContext.startActivity(newIntent);
                result.setAnswer(true);
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            } else {
                Logger.e("[startActivity] cant open new intent - intent equals null");
            }
        } catch (Exception e) {
            Logger.e("[SuggestionInternal] Exception starting activity (redirectToNotGenericIntentScreens): " + e);
        }


        // The caller checks getAnswer for null to detect failure, as cases 4 and 10 do.
        return result;
    }
}
