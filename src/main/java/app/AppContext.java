package app;

import android.content.Context;

import de.melverel.xtransfer.XtransferMainActivity;
import de.melverel.xtransfer.wifi.WifiDirectManager;

/**
 * The X-Transfer screen's static holder: the context (the screen itself), the screen, and its
 * Wi-Fi Direct manager, for the engine callbacks and tasks that have no context of their own.
 */
public final class AppContext {
    private static Context context;
    private static XtransferMainActivity activity;
    private static WifiDirectManager wifiPeerHandler;

    private AppContext() {
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static void setActivity(XtransferMainActivity activity) {
        AppContext.activity = activity;
    }

    public static XtransferMainActivity getActivity() {
        return activity;
    }

    public static void setWifiPeerHandler(WifiDirectManager manager) {
        wifiPeerHandler = manager;
    }

    public static WifiDirectManager getWifiPeerHandler() {
        return wifiPeerHandler;
    }
}
