package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.ResourcesLoader;
import com.dortatix.framework.kernel.Kernel;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.auth.AuthMemory;
import com.dortatix.framework.services.device.helpers.DeviceUtilites;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.guidance.InternalAccessibilityService;
import com.dortatix.framework.services.notification.pushNotification.PushNotifications;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.jarviswebview.JarvisWebView;
import com.dortatix.sdk.AppActivity;
import com.google.firebase.messaging.RemoteMessage;

import de.melverel.xtransfer.InteractAccount;
import de.melverel.xtransfer.SharedState;
import de.melverel.xtransfer.XtransferMainActivity;

import app.common.util.log.Logger;
import app.jsbridge.JsBridge;
import app.res.ids.core.ResultCache;
import app.res.ids.promise.Promise;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import wtg.common.EngineExport;
import wtg.common.EngineImport;
import servers.LocalServer;

/**
 * Plays the phone's part for the app in Robolectric: launches the launcher activity, starts the
 * activities and services that the app starts, and plays the page in the WebView, which
 * Robolectric does not run: it loads, hands its requests to the real bridge and reads each reply.
 */
public final class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Activities launched, in order; the last one is in front. */
    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** Page calls by request id, in the order they were sent. */
    public final Map<String, Call> calls = new LinkedHashMap<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final Consumer<String> out;
    /** The outside servers' stand-in that this phone's app talks to. */
    public static LocalServer server;
    private int nextId = 1;
    /** The wall time up to which the phone's clock has run. */
    private long clock = System.currentTimeMillis();
    /** Told of each activity once it is created and shown. */
    public Consumer<Activity> onLaunch = activity -> { };
    /** The parts that the start command's phone runs (null on a test's phone). */
    private PhoneParts parts;

    /** One page request and the replies it got. */
    public static final class Call {
        public final String id;
        public final List<JSONObject> events = new ArrayList<>();
        /** The done or error reply, once it came. */
        public JSONObject end;

        Call(String id) {
            this.id = id;
        }

        public boolean done() {
            return end != null && "done".equals(end.optString("type"));
        }

        public Object result() {
            return end == null ? null : end.opt("result");
        }
    }

    private Phone(Consumer<String> out) {
        this.out = out;
    }

    /** Resets the framework's state from earlier runs in this process, then starts the app. */
    public static Phone start(Consumer<String> out) {
        return start(out, activity -> { }, null, false);
    }

    /**
     * The start command's phone: it has every part of {@link PhoneParts}, the servers' stand-in
     * keeps its state in serverState (a temporary folder when null), and onLaunch is told of
     * each screen, the first included.
     */
    public static Phone start(Consumer<String> out, Consumer<Activity> onLaunch, File serverState) {
        return start(out, onLaunch, serverState, true);
    }

    private static Phone start(Consumer<String> out, Consumer<Activity> onLaunch, File serverState, boolean equipped) {
        reset();
        Phone phone = new Phone(out);
        phone.onLaunch = onLaunch;
        phone.startServer(serverState);
        out.accept("servers: " + server.url() + " (state in " + server.root + ")");
        if (equipped) {
            try {
                phone.parts = PhoneParts.equip(phone.app);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                out.accept("app: " + intent.getAction());
            }
        }, new IntentFilter("frameworkLoaded"));
        // A phone always has these two sticky states: no headset, a battery on its own.
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80)
                .putExtra("scale", 100).putExtra("voltage", 4000).putExtra("temperature", 300)
                .putExtra("status", 3).putExtra("health", 2).putExtra("plugged", 0).putExtra("present", true));
        Intent launcher = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
        phone.launch(launcher);
        phone.loop();
        return phone;
    }

    public static Phone start() {
        return start(line -> { });
    }

    /** Framework statics outlive a Robolectric test; each run starts from none. */
    public static void reset() {
        Kernel.mInstance = null;
        ServiceManager.mInstance = null;
        AppActivity.instance = null;
        FrameworkHostService.frameworkPromise = new Promise();
        FrameworkHostService.foregroundPromise = null;
        FrameworkHostService.frameworkState.loaded = false;
        FrameworkHostService.foregroundState.running = false;
        FrameworkHostService.restartReceiver = null;
        PageShadow.loaded.clear();
        WifiP2pShadow.clear();
        PhoneParts.Camera2Session.faces = 0;
        PhoneParts.WifiScan.networks.clear();
        // LocalBroadcastManager hands its receivers the context of the run that made it first
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PhoneParts.answers.clear();
        PhoneParts.call = null;
        SettingsApp.service = null;
        // X-Transfer: the account sign-in's state (and context, taken when its class loads), the
        // restored MMS, the engine stand-in's reports
        InteractAccount.appContext = RuntimeEnvironment.getApplication();
        InteractAccount.installReferrer = null;
        InteractAccount.pendingFlag = InteractAccount.interactReady = InteractAccount.accountCreating = false;
        XtransferMainActivity.accountBusy = false;
        EngineImport.gpsWarningShown = false;
        SharedState.processedKeys.clear();
        EngineExport.reports.clear();
        EngineExport.accounts.clear();
        // Diagnostics: the screens' resource loader holds the context it was made with
        ResourcesLoader.m_Instance = null;
        // Core services: Auth's token and refresh timer, the log database's context
        if (Auth.refreshTokenTimer != null) {
            Auth.refreshTokenTimer.shutdownNow();
            Auth.refreshTokenTimer = null;
        }
        AuthMemory.clear();
        Logger.context = null;
        // Device service: its cache and the helpers that hold a context
        ResultCache.instance = null;
        DeviceUtilites.mInstance = null;
        PermissionManager.sInstance = null;
    }

    /**
     * Starts the outside servers' stand-in (stubs/servers/LocalServer) on its state folder (a
     * temporary one when null) and points the app's settings at it: the serviceURL of the stores
     * that name a server (Auth's URL after the boot).
     */
    private void startServer(File state) {
        try {
            if (server != null) {
                server.stop();
            }
            server = LocalServer.start(state != null ? state : Files.createTempDirectory(Files.createDirectories(Paths.get("target", "servers")), "state").toFile());
            File stores = new File(app.getFilesDir(), "configuration");
            stores.mkdirs();
            String[][] urls = {{"services_configuration", ""}, {"services_logging", ""}, {"services_cloudstorage", "/storage"}};
            for (String[] store : urls) {
                Files.write(new File(stores, store[0] + ".json").toPath(), new JSONObject().put("serviceURL", server.url() + store[1]).toString().getBytes());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public Activity front() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Runs until the boot has gone through every service in ServiceManager's list. */
    public Phone waitForBoot() {
        until(Phone::booted);
        ((Auth) ServiceManager.getService("auth")).SERVICE_AUTHENTICATION_URL = server.url() + "/auth/graphql";
        return this;
    }

    /** Whether the boot has reached the last service in ServiceManager's list. */
    public static boolean booted() {
        ServiceManager manager = ServiceManager.getInstance();
        ServiceManager.ServiceName[] names = ServiceManager.ServiceName.values();
        Object last = manager == null ? null : manager.mServiceStatus.get(names[names.length - 1].name());
        return last != null && last != ServiceManager.ServiceStatus.PENDING_START;
    }

    /** Sends a page request and returns its call; replies fill it in as the phone runs. */
    public Call send(String service, int command, JSONObject arguments) {
        JSONObject request = new JSONObject();
        try {
            request.put("id", String.valueOf(nextId++)).put("service", service).put("command", command)
                    .put("arguments", arguments != null ? arguments : new JSONObject());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return send(request.toString());
    }

    /** Sends one request line, as the page would pass it to AndroidWebViewBridge.request. */
    public Call send(String line) {
        String id;
        try {
            id = new JSONObject(line).optString("id");
        } catch (Exception e) {
            id = "";
        }
        Call call = calls.containsKey(id) ? calls.get(id) : new Call(id);
        calls.put(id, call);
        bridge().request(line);
        loop();
        return call;
    }

    /** Sends a request and runs until its done or error reply came. */
    public Call call(String service, int command, JSONObject arguments) {
        Call call = send(service, command, arguments);
        until(() -> call.end != null);
        return call;
    }

    /** A notification from the page to a running call. */
    public void notify(Call call, JSONObject notification) {
        JSONObject request = new JSONObject();
        try {
            request.put("id", call.id).put("notification", notification);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        send(request.toString());
    }

    public JsBridge bridge() {
        return ((AppActivity) host()).webView.bridge;
    }

    private Activity host() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i) instanceof AppActivity && !activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        throw new AssertionError("no web-app host is running");
    }

    /**
     * Runs the main looper, its clock following the wall clock as a phone's does, and plays the
     * phone and the page until nothing is left to do.
     */
    public void loop() {
        boolean busy = true;
        while (busy) {
            busy = false;
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            if (parts != null) {
                parts.tick();
            }
            busy = closeFinished();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            // in the order that the app started them (Robolectric hands out the last first)
            List<Intent> started = new ArrayList<>();
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(0, intent);
            }
            for (Intent next : started) {
                launch(next);
                busy = true;
            }
            while (!PageShadow.loaded.isEmpty()) {
                Object[] load = PageShadow.loaded.remove(0);
                page((WebView) load[0], (String) load[1]);
                busy = true;
            }
        }
    }

    /** The front activity finished: it goes, and the one below it comes back to the front. */
    private boolean closeFinished() {
        int last = activities.size() - 1;
        if (last < 1 || !activities.get(last).isFinishing()) {
            return false;
        }
        activities.remove(last);
        controllers.remove(last).pause().stop().destroy();
        controllers.get(last - 1).pause().resume().windowFocusChanged(true);
        return true;
    }

    /** Runs the phone until the condition holds (10 s at most); other threads go on meanwhile. */
    public void until(BooleanSupplier condition) {
        if (!until(condition, 10000)) {
            throw new AssertionError("timed out");
        }
    }

    public boolean until(BooleanSupplier condition, long millis) {
        return waitFor(this::loop, condition, millis);
    }

    /** Runs the main looper until the condition holds, for tests without a phone. */
    public static void idleUntil(BooleanSupplier condition) {
        if (!waitFor(() -> shadowOf(Looper.getMainLooper()).idle(), condition, 10000)) {
            throw new AssertionError("timed out");
        }
    }

    private static boolean waitFor(Runnable step, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step.run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Launches an activity of this app, or a screen of the phone's {@link SettingsApp}, as Android
     * would; other intents are only reported, and answered when one of the other apps of
     * {@link PhoneParts#otherApps} takes them.
     */
    public Activity launch(Intent intent) {
        ComponentName component = intent.getComponent();
        ResolveInfo info = null;
        if (component == null) {
            info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            } else if (info != null && Settings.ACTION_SETTINGS.equals(intent.getAction())) {
                component = new ComponentName(app, SettingsApp.class);
            }
        }
        out.accept("app: starts activity " + (component != null ? component.getClassName() : intent));
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            ToIntFunction<Intent> other = info == null ? null : PhoneParts.answers.get(info.activityInfo.packageName);
            ShadowActivity.IntentForResult asked = other == null || front() == null ? null : shadowOf(front()).getNextStartedActivityForResult();
            if (asked != null && asked.requestCode < 0) {
                other.applyAsInt(intent);
                out.accept("phone: " + info.activityInfo.packageName + " takes " + intent.getDataString());
            } else if (asked != null) {
                int result = other.applyAsInt(intent);
                out.accept("phone: " + info.activityInfo.packageName + " answers " + result);
                shadowOf(front()).receiveResult(asked.intent, result, null);
            }
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (!controllers.isEmpty()) {
                controllers.get(controllers.size() - 1).windowFocusChanged(false);
            }
            // A running one, as Android finds it: CLEAR_TOP finishes the screens above it, and
            // it too unless SINGLE_TOP; SINGLE_TOP keeps it in front, REORDER_TO_FRONT brings it
            // there. The one kept gets the intent instead of a second one being built.
            int at = activities.size() - 1;
            while (at >= 0 && (activities.get(at).getClass() != type || activities.get(at).isFinishing())) {
                at--;
            }
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            List<ActivityController<?>> cleared = new ArrayList<>();
            while (at >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && activities.size() > (singleTop ? at + 1 : at)) {
                activities.remove(activities.size() - 1).finish();
                cleared.add(controllers.remove(controllers.size() - 1).pause());
            }
            ActivityController<? extends Activity> controller;
            if (at >= 0 && at < activities.size() && (singleTop && at == activities.size() - 1 || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)) {
                activities.add(activities.remove(at));
                controllers.add(controller = controllers.remove(at));
                controller.pause().newIntent(intent).resume().windowFocusChanged(true);
            } else {
                // The front screen's window has the focus, as on a phone.
                controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
                surfaces(controller.get().getWindow().getDecorView());
                controllers.add(controller);
                activities.add(controller.get());
                onLaunch.accept(controller.get());
            }
            for (ActivityController<?> gone : cleared) {
                gone.stop().destroy();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void startService(Intent intent) {
        out.accept("app: starts service " + intent.getComponent().getClassName());
        for (Service service : services) {
            if (service.getClass().getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, services.size());
                return;
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            services.add(controller.get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The page: loads, asks for its replies, and ends the splash once the framework is ready. */
    private void page(WebView webView, String url) {
        if (!(webView instanceof JarvisWebView)) {
            return;
        }
        JarvisWebView view = (JarvisWebView) webView;
        if (url.startsWith("file:///android_asset")) {
            out.accept("page: loads " + url);
            view.bridge.init("mceReply");
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
        } else if (url.startsWith("javascript:mceReply(\"")) {
            String uuid = url.substring("javascript:mceReply(\"".length(), url.length() - 2);
            String data = view.bridge.getResponseData(uuid);
            out.accept("page: reply " + data);
            try {
                JSONObject reply = new JSONObject(data);
                Call call = calls.get(reply.optString("id"));
                if (call != null) {
                    if ("event".equals(reply.optString("type"))) {
                        call.events.add(reply);
                    } else {
                        call.end = reply;
                    }
                }
            } catch (Exception ignored) {
            }
        } else if (url.contains("callDoneLoadingParameters")) {
            out.accept("page: framework environment ready");
            view.bridge.flowEvent("{\"eventName\":\"finishSplash\",\"data\":{}}");
        }
    }

    /** Draws the front activity's window into a PNG file. */
    public File screenshot(File file) {
        return screenshot(front(), file);
    }

    public static File screenshot(Activity activity, File file) {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * The user on the screen in front: "back", a "key" press (code), a "tap" on the view that
     * shows a text (a list's item is clicked as its list's item), a "touch" (fingers: one path of
     * points each), switching "accessibility" on, to "hang up" the call, to "say" a text, a
     * "finger" on the fingerprint sensor (enrolled unless false), or a "face" before the cameras
     * (count, 1 unless given).
     * A dialog shown in front gets the back and key presses, and the taps on its views.
     */
    public void user(JSONObject action) throws Exception {
        Activity screen = front();
        String what = action.getString("user");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Window.Callback inFront = dialog != null && dialog.isShowing() ? dialog : screen;
        if (what.equals("back") && inFront == screen) {
            screen.onBackPressed();
        } else if (what.equals("back") || what.equals("key")) {
            int code = what.equals("back") ? KeyEvent.KEYCODE_BACK : action.getInt("code");
            inFront.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            inFront.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (what.equals("tap")) {
            // In front of the screen: an accessibility service's overlays that take touches (the last added on top), then a dialog.
            List<View> windows = new ArrayList<>();
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                if (params.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY && (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
                    windows.add(0, window);
                }
            }
            if (dialog != null && dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
            windows.add(screen.getWindow().getDecorView());
            View view = null;
            for (int i = 0; view == null && i < windows.size(); i++) {
                view = shows(windows.get(i), action.getString("text"));
            }
            if (view == null) {
                throw new IllegalArgumentException("no view shows " + action.getString("text"));
            }
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int at = list.getPositionForView(view);
                list.performItemClick(view, at, list.getItemIdAtPosition(at));
            } else {
                view.performClick();
            }
        } else if (what.equals("touch")) {
            JSONArray paths = action.getJSONArray("fingers");
            float[][][] fingers = new float[paths.length()][][];
            for (int p = 0; p < fingers.length; p++) {
                fingers[p] = new float[paths.getJSONArray(p).length()][];
                for (int i = 0; i < fingers[p].length; i++) {
                    JSONArray point = paths.getJSONArray(p).getJSONArray(i);
                    fingers[p][i] = new float[] {(float) point.getDouble(0), (float) point.getDouble(1)};
                }
            }
            touch(screen, fingers);
        } else if (what.equals("accessibility")) {
            accessibility();
        } else if (what.equals("hang up")) {
            PhoneParts.hangUp();
        } else if (what.equals("say")) {
            PhoneParts.say(action.getString("text"));
        } else if (what.equals("face")) {
            PhoneParts.Camera2Session.faces = action.optInt("count", 1);
        } else if (what.equals("finger")) {
            if (!PhoneParts.finger(action.optBoolean("enrolled", true))) {
                out.accept("phone: nothing listens to the fingerprint sensor");
            }
        } else {
            throw new IllegalArgumentException("no such user action: " + what);
        }
        loop();
    }

    /** Each shown TextureView under root gets its surface, as when its screen is first drawn. */
    public static void surfaces(View root) {
        if (root instanceof TextureView && root.isShown() && ((TextureView) root).getSurfaceTextureListener() != null) {
            ((TextureView) root).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), root.getWidth(), root.getHeight());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            surfaces(((ViewGroup) root).getChildAt(i));
        }
    }

    /** The shown view under root whose text is this one. */
    private static View shows(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shows(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Touches the screen with one finger per path, moved together: each finger goes down at its
     * path's first point, moves to each next point in ten steps and goes up at its last.
     */
    public static void touch(Activity screen, float[][][] fingers) {
        long down = SystemClock.uptimeMillis();
        int n = fingers.length;
        int steps = 0;
        for (float[][] path : fingers) {
            steps = Math.max(steps, 10 * (path.length - 1));
        }
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int step = 0; step <= steps; step++) {
            for (int p = 0; p < n; p++) {
                float[][] path = fingers[p];
                int from = Math.min(step / 10, path.length - 1);
                int to = Math.min(from + 1, path.length - 1);
                ids[p] = new MotionEvent.PointerProperties();
                ids[p].id = p;
                at[p] = new MotionEvent.PointerCoords();
                at[p].x = path[from][0] + (path[to][0] - path[from][0]) * (step % 10) / 10;
                at[p].y = path[from][1] + (path[to][1] - path[from][1]) * (step % 10) / 10;
            }
            if (step == 0) {
                for (int p = 0; p < n; p++) {
                    int action = p == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (p << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    screen.dispatchTouchEvent(MotionEvent.obtain(down, down, action, p + 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                }
            }
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        for (int p = n - 1; p >= 0; p--) {
            int action = p == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | (p << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 10 + 10, action, p + 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * The user switches the guide's accessibility service on in the phone's Settings app (which
     * the guide opens), so Android starts it and tells it of that app's screens and taps.
     */
    public InternalAccessibilityService accessibility() {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + InternalAccessibilityService.class.getName());
        InternalAccessibilityService service = Robolectric.setupService(InternalAccessibilityService.class);
        service.onServiceConnected();
        services.add(service);
        SettingsApp.service = service;
        return service;
    }

    /** Android's sticky broadcasts among those that the app listens to. */
    private static final List<String> STICKY = Arrays.asList(Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_HEADSET_PLUG,
            Intent.ACTION_DOCK_EVENT, WifiManager.WIFI_STATE_CHANGED_ACTION, ConnectivityManager.CONNECTIVITY_ACTION);

    /** The phone sends a system broadcast with these extras (numbers, booleans and strings), sticky where Android's is. */
    public void broadcast(String action, JSONObject extras) {
        Intent intent = new Intent(action);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.opt(key);
            intent.putExtra(key, value instanceof Serializable ? (Serializable) value : value.toString());
        }
        if (STICKY.contains(action)) {
            app.sendStickyBroadcast(intent);
        } else {
            app.sendBroadcast(intent);
        }
        loop();
    }

    /**
     * The phone's gallery shares these files of its storage (paths under EXTERNAL_STORAGE) as the
     * media store's content URIs: one with ACTION_SEND, several with ACTION_SEND_MULTIPLE, into the
     * app's task (a running screen in front that takes it gets it, SINGLE_TOP); Android picks the
     * screen by the manifest's filters.
     */
    public void share(String... paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        Set<String> types = new HashSet<>();
        for (String path : paths) {
            int found = uris.size();
            for (Uri kind : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Files.getContentUri("external")}) {
                try (Cursor row = app.getContentResolver().query(kind, new String[]{"_id", "mime_type"}, "_data = ?",
                        new String[]{new File(Environment.getExternalStorageDirectory(), path).getPath()}, null)) {
                    if (uris.size() == found && row != null && row.moveToFirst()) {
                        uris.add(ContentUris.withAppendedId(kind, row.getLong(0)));
                        types.add(row.getString(1));
                    }
                }
            }
            if (uris.size() == found) {
                throw new IllegalArgumentException("the media store has no " + path);
            }
        }
        Intent share = uris.size() == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        app.startActivity(share.setType(types.size() == 1 ? types.iterator().next() : "*/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        loop();
    }

    /** The push service delivers a message (its data, and a notification to show) to the app's messaging service. */
    public void push(JSONObject data, JSONObject notification) {
        Bundle message = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.putString(key, data.opt(key).toString());
        }
        if (notification != null) {
            message.putString("gcm.n.e", "1");
            for (Iterator<String> keys = notification.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.putString("gcm.n." + key, notification.opt(key).toString());
            }
        }
        Robolectric.buildService(PushNotifications.class).create().get().onMessageReceived(new RemoteMessage(message));
        loop();
    }
}
