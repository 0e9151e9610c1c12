/*
 * Holds the account state shared through static fields (stored ids, login token, status flags) and
 * wraps three engine calls: initialising the interact service, logging in with a stored token, and
 * creating an account automatically. The activity fills accountId, deviceId and loginToken from
 * stored config, and maybeCreateAccount there calls initInteract until it succeeds before it tries
 * loginWithToken and then createAccountAutomatically.
 */
package de.melverel.xtransfer;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import app.AppContext;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.util.NetworkInfo2;

import timber.log.Timber;
import wtg.common.EngineExport;

public class InteractAccount {

    public static String installReferrer;
    /**
     * Read once, when the class is initialised, so it keeps the context AppContext held at that
     * moment; later AppContext.setContext calls do not change it.
     */
    public static Context appContext = AppContext.getContext();
    /**
     * Zero means no id; the activity maps a stored -1 to 0 before use.
     */
    public static long accountId = 0;
    /**
     * loginWithToken treats any value of 0 or below as no device.
     */
    public static long deviceId = 0;
    public static String loginToken;
    /**
     * Set by the activity to the Base64 form of the encoded login token; not read in this class.
     */
    public static String encodedToken;

    /**
     * While true, maybeCreateAccount skips both the token login and the automatic creation.
     */
    public static Boolean pendingFlag = false;
    /**
     * Holds the last initInteract result, so maybeCreateAccount repeats initialisation only after
     * a failure.
     */
    public static Boolean interactReady = false;
    /**
     * Set to true before the engine's create call.
     */
    public static Boolean accountCreating = false;

    /**
     * Only logs in when a positive device id and a non-empty token exist. A token that is still
     * null (not read yet, or none given by the engine) is treated as missing.
     */
    public static Boolean loginWithToken() {

        if ((deviceId > 0) && (loginToken != null) && (!loginToken.isEmpty())) {

            EngineExport.interact_login_with_token(deviceId, loginToken);
            return true;
        } else {

            Timber.d("### interact token login failed ###");
        }

        return false;
    }

    /**
     * Collects device identifiers and the UI mode, then hands them, the server settings from
     * resources and the install referrer to the engine in one call.
     */
    public static void createAccountAutomatically() {

        String androidId = DeviceUtils.getAndroidId(appContext);
        String simSerialNumber = DeviceUtils.getSimSerialNumber(appContext);

        accountCreating = true;

        // 2 = phone, 7 = TV
        short mode = (short) 2;
        UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(Context.UI_MODE_SERVICE);
        // Any other mode type, such as desk or car, keeps 2.
        if (uiModeManager.getCurrentModeType()== Configuration.UI_MODE_TYPE_TELEVISION) {

            mode = (short) 7;
        }

        // installReferrer may be "" here when it could not be read; maybeCreateAccount only gets
        // this far once it is non-null.
        EngineExport.intractable_create_account_auto(

                mode, Build.MANUFACTURER, Build.MODEL, DeviceUtils.getDeviceId(appContext),
                androidId, simSerialNumber, (short) 150,
                AppContext.getContext().getString(R.string.intractableServerURL),  (short)appContext.getResources().
                        getInteger(R.integer.interactServerDomain), InteractAccount.installReferrer,
                "Android "+Build.VERSION.RELEASE);

        Timber.d("Referrer %s", new Object[]{InteractAccount.installReferrer});

    }

    /**
     * Reads the host, SSL port, domain and app name from resources and sends them, with the
     * current connection info, to the engine.
     */
    public static Boolean initInteract() {

        interactReady =  EngineExport.init_interact(appContext.getString(R.string.interactServerHostname), (short) appContext.getResources().
                getInteger(R.integer.interactServerSSLPort), true, (short) appContext.getResources().
                getInteger(R.integer.interactServerDomain), appContext.getString(R.string.app_name),
                "3.2.9", "Android", 150L, NetworkInfo2.getConnectionInfo(appContext));
        return interactReady;
    }
}
