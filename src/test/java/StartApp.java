import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.sdk.AppActivity;

import app.flow.FlowHandle;
import app.flow.FlowLauncher;
import app.flow.FlowOptions;
import app.flow.ResultCallback;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowImageReader;

import testing.Phone;
import testing.PhoneParts;
import testing.SettingsApp;
import testing.WifiP2pShadow;
import wtg.common.EngineExport;

/**
 * The start command (see README): runs the app in Robolectric as a phone would and prints what it
 * reports. -Drequests=FILE plays each line of FILE: a page request sent through the bridge, the
 * page's other bridge calls, a flow launch, the user's or the phone's action, X-Transfer's engine's
 * call (README);
 * -Dscreens=DIR saves each screen that the app opens as a PNG; -Dwait=SECONDS is how long a
 * request may run before the next one is sent (default 5); -Dserver=DIR is the folder of the
 * servers' stand-in's state (default a temporary one). The phone has a real phone's parts
 * (testing.PhoneParts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WifiP2pShadow.class, SettingsApp.NodeSearch.class, PhoneParts.Bavaria.class, PhoneParts.ActiveMicrophone.class,
        PhoneParts.LegacyCamera.class, PhoneParts.Camera2Device.class, PhoneParts.Camera2Session.class, PhoneParts.Picture.class,
        ShadowImageReader.class, PhoneParts.StatsByUid.class, PhoneParts.PackageSizes.class, PhoneParts.Nfc.class,
        PhoneParts.WifiScan.class})
public class StartApp {

    @Test
    public void run() throws Exception {
        String screens = System.getProperty("screens");
        String server = System.getProperty("server");
        int[] n = {0};
        Phone phone = Phone.start(System.out::println, screen -> {
            if (screens != null) {
                System.out.println("screen: " + Phone.screenshot(screen, new File(screens, String.format("%02d-%s.png", ++n[0], screen.getClass().getSimpleName()))));
            }
        }, server == null ? null : new File(server));
        phone.until(() -> ServiceManager.getInstance() != null);
        ServiceManager.getInstance().monitor().onEvent(change -> {
            org.json.JSONObject json = (org.json.JSONObject) change;
            if ("change".equals(json.optString("name"))) {
                System.out.println("app: service " + json.optString("service") + " " + json.optString("changedTo"));
            }
        });
        phone.waitForBoot();
        phone.until(() -> false, 1000);
        long wait = Long.getLong("wait", 5) * 1000;
        String requests = System.getProperty("requests");
        for (String line : requests == null ? new String[0] : Files.readAllLines(new File(requests).toPath()).toArray(new String[0])) {
            if (line.isBlank()) {
                continue;
            }
            line = fill(phone, line, wait);
            if (line == null) {
                continue;
            }
            System.out.println("request: " + line);
            JSONObject json;
            try {
                json = new JSONObject(line);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            if (!json.has("bridge") && !json.has("launch") && !json.has("user") && !json.has("phone") && !json.has("engine")) {
                Phone.Call call = phone.send(line);
                phone.until(() -> call.end != null, wait);
                continue;
            }
            try {
                run(phone, json);
                phone.until(() -> phone.calls.values().stream().allMatch(c -> c.end != null), wait);
            } catch (Exception e) {
                System.out.println("line not run: " + e);
            }
        }
        phone.until(() -> phone.calls.values().stream().allMatch(c -> c.end != null), wait);
    }

    private static final Pattern VALUE = Pattern.compile("\\$\\{([^.}]+)\\.([^}]+)}");

    /**
     * The line with each ${ID.path} replaced by the value at that dotted path in the latest reply
     * to request ID (a string as its text, anything else as JSON), waiting for it up to wait ms,
     * and ${server} by the address of the servers' stand-in;
     * null, once reported, if a value is still missing.
     */
    static String fill(Phone phone, String line, long wait) {
        Matcher found = VALUE.matcher(line.replace("${server}", Phone.server.url()));
        StringBuilder filled = new StringBuilder();
        while (found.find()) {
            Object[] value = {null};
            if (!phone.until(() -> (value[0] = value(phone.calls.get(found.group(1)), found.group(2))) != null, wait)) {
                System.out.println("line not run, no value for " + found.group() + ": " + line);
                return null;
            }
            found.appendReplacement(filled, Matcher.quoteReplacement(value[0].toString()));
        }
        return found.appendTail(filled).toString();
    }

    private static Object value(Phone.Call call, String path) {
        Object value = call == null ? null : call.end != null ? call.end : call.events.isEmpty() ? null : call.events.get(call.events.size() - 1);
        for (String key : path.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(key)
                    : value instanceof JSONArray && key.matches("\\d+") ? ((JSONArray) value).opt(Integer.parseInt(key)) : null;
        }
        return value;
    }

    /** A line that is not a page request: the page's other bridge calls, a flow launch, the user, the phone, X-Transfer's engine. */
    private static void run(Phone phone, JSONObject line) throws Exception {
        if (line.has("engine") || "share".equals(line.optString("phone"))) {
            EngineExport.onReport = report -> System.out.println("engine: " + report);
        }
        if ("flowEvent".equals(line.optString("bridge"))) {
            phone.bridge().flowEvent(line.getJSONObject("data").toString());
        } else if ("windowClose".equals(line.optString("bridge"))) {
            phone.bridge().windowClose(line.getJSONObject("data").toString());
        } else if (line.has("launch")) {
            launch(phone, line.getJSONObject("launch"));
        } else if (line.has("user")) {
            phone.user(line);
        } else if ("broadcast".equals(line.optString("phone"))) {
            phone.broadcast(line.getString("action"), new JSONObject(line.optString("extras", "{}")));
        } else if ("peer".equals(line.optString("phone"))) {
            WifiP2pShadow.near(line.getString("address"), line.optString("name"), line.optString("serviceInformation", null), line.optBoolean("connects"));
        } else if (line.has("engine")) {
            engine(line.getString("engine"), line.optJSONArray("args"));
        } else if ("share".equals(line.optString("phone"))) {
            JSONArray files = line.getJSONArray("files");
            String[] paths = new String[files.length()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = files.getString(i);
            }
            phone.share(paths);
        } else if ("wifi".equals(line.optString("phone"))) {
            PhoneParts.WifiScan.networks.clear();
            JSONArray networks = line.optJSONArray("networks");
            for (int i = 0; networks != null && i < networks.length(); i++) {
                JSONObject network = networks.getJSONObject(i);
                PhoneParts.WifiScan.inRange(network.getString("ssid"), network.optString("bssid"), network.optInt("level", -60));
            }
        } else if ("tag".equals(line.optString("phone"))) {
            Activity taker = PhoneParts.Nfc.tag();
            System.out.println(taker == null ? "phone: nothing takes the tag" : "phone: the tag goes to " + taker.getClass().getName());
        } else if ("push".equals(line.optString("phone"))) {
            NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
            int shown = shadowOf(notifications).getAllNotifications().size();
            phone.push(new JSONObject(line.optString("data", "{}")), line.optJSONObject("notification"));
            List<Notification> all = shadowOf(notifications).getAllNotifications();
            for (Notification notification : all.subList(shown, all.size())) {
                System.out.println("phone: notification " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.getString(Notification.EXTRA_TEXT));
            }
        } else {
            throw new IllegalArgumentException("no such bridge call or phone action");
        }
        phone.loop();
    }

    /** X-Transfer's engine (its stand-in) calls EngineImport's method with these arguments; prints what it returns. */
    private static void engine(String name, JSONArray args) throws Exception {
        Object[] given = new Object[args == null ? 0 : args.length()];
        for (int i = 0; i < given.length; i++) {
            given[i] = args.get(i);
        }
        Object result;
        try {
            result = EngineExport.call(name, given);
        } catch (InvocationTargetException e) {
            System.out.println("engine: " + name + " throws " + e.getCause());
            return;
        }
        if (result != null) {
            System.out.println("engine: " + name + " returns " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
        }
    }

    /**
     * Launches a flow as an embedding app would (FlowLauncher.launch), listens on its FlowHandle
     * for every event and its result, and prints what the flow's screen shows.
     */
    private static void launch(Phone phone, JSONObject launch) {
        JSONObject given = launch.optJSONObject("options");
        FlowOptions options = given == null ? null : new FlowOptions();
        if (given != null) {
            options.flowId = given.optString("flowId", null);
            options.flowName = given.optString("flowName", null);
            options.autoStart = given.optBoolean("autoStart", true);
        }
        FlowHandle handle = FlowLauncher.launch(phone.app, options, launch.optJSONObject("input"), launch.optJSONObject("agentConfig"));
        handle.promise.setCallback(result -> System.out.println("flow: result " + result));
        handle.pendingIntents.add(new Intent("sdkEventHandler").putExtra("action", "addEventListener").putExtra("eventName", "*")
                .putExtra("eventId", "start").putExtra("funct", (ResultCallback) event -> System.out.println("flow: event " + event)));
        phone.loop();
        AppActivity flow = (AppActivity) phone.front();
        System.out.println("flow: shows input " + flow.webView.flowInput + ", header colour #"
                + Integer.toHexString(flow.getWindow().getStatusBarColor()) + ", text style " + flow.headerTextStyle);
    }
}
