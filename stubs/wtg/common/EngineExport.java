package wtg.common;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for the native transfer engine behind X-Transfer (reached over JNI in the real app),
 * which is not rebuilt: it transfers nothing. It keeps each report the Java side makes to it
 * (statuses, exported files, shared files, file, Wi-Fi and Wi-Fi Direct events, usage) in
 * {@link #reports}, in order, one line each ("name arg arg ..."), and logs it under the tag
 * "EngineExport", so that a run can read what the engine was told. On the user's back it ends the
 * app through {@link EngineImport#WTG_P_exit_app}. A run makes the engine's other calls with
 * {@link #call} and reads each report as it comes through {@link #onReport}.
 *
 * It also stands in for the "interact" account server that the engine signs in to: accounts live
 * in this process only; creating one gives a new device id and token, and a token login succeeds
 * for a token that this stand-in handed out, else fails.
 */
public final class EngineExport {
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** Tokens handed out, by device id. */
    public static final Map<Long, String> accounts = new HashMap<Long, String>();
    /** Told of each report as it comes. */
    public static volatile Consumer<String> onReport = line -> { };

    private EngineExport() {
    }

    public static void report(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
        }
        reports.add(line.toString());
        Log.i("EngineExport", line.toString());
        onReport.accept(line.toString());
    }

    /**
     * Calls EngineImport's static method of that name as the engine does, each number as its
     * parameter's type (text and booleans as they are), and returns what it returns.
     */
    public static Object call(String name, Object... args) throws Exception {
        for (Method method : EngineImport.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && types.length == args.length) {
                Object[] given = args.clone();
                for (int i = 0; i < given.length; i++) {
                    Number n = given[i] instanceof Number ? (Number) given[i] : null;
                    given[i] = n == null ? given[i] : types[i] == long.class ? (Object) n.longValue() : types[i] == int.class ? (Object) n.intValue()
                            : types[i] == short.class ? (Object) n.shortValue() : types[i] == byte.class ? (Object) n.byteValue()
                            : types[i] == float.class ? (Object) n.floatValue() : (Object) n.doubleValue();
                }
                return method.invoke(null, given);
            }
        }
        throw new NoSuchMethodException("EngineImport has no " + name + " of " + args.length + " arguments");
    }

    /** Whether a report starting with this text came. */
    public static boolean reported(String start) {
        synchronized (reports) {
            for (String line : reports) {
                if (line.startsWith(start)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void WTG_xfer_on_import_data_status(long type, boolean ok, short done, short total) {
        report("WTG_xfer_on_import_data_status", type, ok, done, total);
    }

    public static void WTG_xfer_on_export_data_status(long type, boolean ok, short done, short total) {
        report("WTG_xfer_on_export_data_status", type, ok, done, total);
    }

    public static void WTG_xfer_on_export_data(long type, String path, short items, int bytes) {
        report("WTG_xfer_on_export_data", type, path, items, bytes);
    }

    public static void WTG_xfer_on_detect_content_paths(boolean ok) {
        report("WTG_xfer_on_detect_content_paths", ok);
    }

    public static void WTG_xfer_on_file_created(String path) {
        report("WTG_xfer_on_file_created", path);
    }

    public static void WTG_xfer_on_file_deleted(String path) {
        report("WTG_xfer_on_file_deleted", path);
    }

    public static void WTG_xfer_on_files_shared(String files) {
        report("WTG_xfer_on_files_shared", files);
    }

    public static void WTG_xfer_on_wifi_status(boolean enabled) {
        report("WTG_xfer_on_wifi_status", enabled);
    }

    /** The user's back ends the app. */
    public static void WTG_xfer_on_back() {
        report("WTG_xfer_on_back");
        EngineImport.WTG_P_exit_app();
    }

    public static void WTG_wd_on_listen(String name, String address) {
        report("WTG_wd_on_listen", name, address);
    }

    public static void WTG_wd_on_discover(String[] peers) {
        report("WTG_wd_on_discover", (Object) peers);
    }

    public static void WTG_wd_on_connect(String ip, boolean groupOwner) {
        report("WTG_wd_on_connect", ip, groupOwner);
    }

    public static void WTG_wd_on_disconnect() {
        report("WTG_wd_on_disconnect");
    }

    public static void WTG_wd_on_gps_status(boolean enabled) {
        report("WTG_wd_on_gps_status", enabled);
    }

    public static void WTG_interact_on_connection_changed(boolean connected) {
        report("WTG_interact_on_connection_changed", connected);
    }

    public static void report_software_use(int event, String data, boolean flag, int value) {
        report("report_software_use", event, data, flag, value);
    }

    public static void create_permissions(long peerId, long accountId, int local, int remote) {
        report("create_permissions", peerId, accountId, local, remote);
    }

    /** Ready when a server host is set. */
    public static boolean init_interact(String host, short sslPort, boolean ssl, short domain, String appName,
                                        String appVersion, String os, long build, String connection) {
        report("init_interact", host, sslPort, ssl, domain, appName, appVersion, os, build, connection);
        return host != null && !host.isEmpty();
    }

    /** Makes an account for this device and hands its ids and token back as the server would. */
    public static void intractable_create_account_auto(short mode, String make, String model, String deviceId,
                                                       String androidId, String simSerial, short build, String serverUrl,
                                                       short domain, String referrer, String os) {
        report("intractable_create_account_auto", mode, make, model, deviceId, androidId, simSerial, build,
                serverUrl, domain, referrer, os);
        long device;
        String token = UUID.randomUUID().toString();
        synchronized (accounts) {
            device = accounts.size() + 1;
            accounts.put(device, token);
        }
        EngineImport.on_intractable_create_account_auto(device, device, token);
    }

    public static void interact_login_with_token(long deviceId, String token) {
        report("interact_login_with_token", deviceId, token);
        String known;
        synchronized (accounts) {
            known = accounts.get(deviceId);
        }
        if (token != null && token.equals(known)) {
            EngineImport.on_interact_login_success("device " + deviceId, deviceId, deviceId,
                    UUID.randomUUID().toString(), 0, deviceId, token);
        } else {
            EngineImport.on_interact_login_failure((short) 1);
        }
    }
}
