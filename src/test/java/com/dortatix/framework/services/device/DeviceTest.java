package com.dortatix.framework.services.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.net.Uri;
import android.os.Environment;
import android.os.Binder;
import android.provider.Settings;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.ActivityForResult;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.execute.executables.CaptureQR;
import com.google.zxing.client.android.Intents;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import testing.Phone;
import testing.PhoneParts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneParts.Bavaria.class)
public class DeviceTest {
    static final int INFO = 0, GET = 1, SET = 2, EXECUTE = 3, HANDLE = 4;

    final List<String> lines = new ArrayList<>();
    Phone phone;

    @Before
    public void boot() {
        phone = Phone.start(lines::add).waitForBoot();
    }

    static JSONArray keys(int... keys) throws Exception {
        JSONArray values = new JSONArray();
        for (int key : keys) {
            values.put(new JSONObject().put("key", key));
        }
        return values;
    }

    /** The reply's entries by key. */
    static JSONObject byKey(Phone.Call call) throws Exception {
        JSONArray values = ((JSONObject) call.result()).getJSONArray("values");
        JSONObject entries = new JSONObject();
        for (int i = 0; i < values.length(); i++) {
            entries.put(values.getJSONObject(i).getString("key"), values.getJSONObject(i));
        }
        return entries;
    }

    JSONObject get(int... keys) throws Exception {
        return byKey(phone.call("device", GET, new JSONObject().put("values", keys(keys))));
    }

    JSONObject set(Object... keyValues) throws Exception {
        JSONArray values = new JSONArray();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(new JSONObject().put("key", keyValues[i]).put("value", keyValues[i + 1]));
        }
        return byKey(phone.call("device", SET, new JSONObject().put("values", values)));
    }

    Phone.Call execute(int code, Object... keyValues) throws Exception {
        return phone.call("device", EXECUTE, new JSONObject().put("code", code).put("params", params(keyValues)));
    }

    static JSONArray params(Object... keyValues) throws Exception {
        JSONArray params = new JSONArray();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(new JSONObject().put("key", keyValues[i]).put("value", keyValues[i + 1]));
        }
        return params;
    }

    /** The errorCode of an execute reply, under "result" or at its top. */
    static int errorCode(Phone.Call call) throws Exception {
        JSONObject reply = (JSONObject) call.result();
        return reply.has("result") ? reply.getJSONObject("result").getInt("errorCode") : reply.getInt("errorCode");
    }

    boolean started(String what) {
        for (String line : lines) {
            if (line.startsWith("app: starts activity") && line.contains(what)) {
                return true;
            }
        }
        return false;
    }

    /** Runs until the device service holds a running call, which can then hear notifications. */
    void untilRunning() {
        Service device = (Service) ServiceManager.getService("device");
        phone.until(() -> !device.mPromiseContextMap.isEmpty());
    }

    /** The user comes back from the screen that the app opened for a result. */
    void back(int resultCode, Intent data) {
        for (int i = phone.activities.size() - 1; i >= 0; i--) {
            if (phone.activities.get(i) instanceof ActivityForResult && !phone.activities.get(i).isFinishing()) {
                ActivityForResult proxy = (ActivityForResult) phone.activities.get(i);
                proxy.onActivityResult(proxy.mContext, resultCode, data);
                return;
            }
        }
        throw new AssertionError("no screen was opened for a result");
    }

    @Test
    public void handleAndEveryInfoKeyAtOnce() throws Exception {
        assertEquals("{result: 1}", phone.call("device", HANDLE, null).result());

        Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        int[] all = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
                26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 99};
        JSONObject info = byKey(phone.call("device", INFO, new JSONObject().put("values", keys(all))));
        assertEquals(all.length, info.length());
        for (int key : all) {
            assertTrue(key + " " + info, info.getJSONObject(String.valueOf(key)).has("errorCode"));
        }
        assertEquals(Build.MANUFACTURER, info.getJSONObject("2").getString("value"));
        assertEquals(Build.VERSION.SDK_INT, info.getJSONObject("7").getInt("value"));
        assertEquals("a1b2", info.getJSONObject("37").getString("value"));
        assertEquals(phone.app.getPackageName(), info.getJSONObject("34").getJSONArray("value").getString(0));
        assertEquals("Diagnostics", info.getJSONObject("11").getJSONArray("value").getJSONObject(0).getString("label"));
        assertEquals(Types.ErrorCode.notSupported.ordinal(), info.getJSONObject("1").getInt("errorCode"));
        JSONObject storage = info.getJSONObject("12").getJSONObject("value");
        assertTrue(storage.toString(), storage.getJSONObject("InternalStorage").has("Free") && storage.getJSONObject("DeviceMemory").has("Free"));
        JSONObject unknown = info.getJSONObject("99");
        assertEquals(Types.ErrorCode.generalError.ordinal(), unknown.getInt("errorCode"));
        assertFalse(unknown.has("value"));
    }

    @Test
    public void settingsAreSetAndReadBack() throws Exception {
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        JSONObject written = set(2, "false", 18, "max", 17, "3", 27, "50", 5, "30000", 3, "true", 1, "true", 30, "true", 8, "true");
        for (int key : new int[]{2, 18, 17, 27, 5, 3, 1, 30}) {
            assertEquals(key + " " + written, Types.ErrorCode.success.ordinal(), written.getJSONObject(String.valueOf(key)).getInt("errorCode"));
        }
        assertEquals(Types.ErrorCode.notSupported.ordinal(), written.getJSONObject("8").getInt("errorCode"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        JSONObject read = get(2, 18, 17, 27, 5, 3, 1, 11, 28);
        assertFalse(read.getJSONObject("2").getBoolean("value"));
        assertEquals(3, read.getJSONObject("17").getJSONObject("value").getInt("currentVolume"));
        assertEquals(49, read.getJSONObject("27").getInt("value"));
        assertEquals("30000", read.getJSONObject("5").getString("value"));
        assertTrue(read.getJSONObject("3").getBoolean("value"));
        assertTrue(read.getJSONObject("1").getBoolean("value"));
        assertFalse(read.getJSONObject("11").getBoolean("value"));
        assertTrue(read.getJSONObject("28").getJSONObject("value").has("requiredRuntimePermissionsByGroup"));

        JSONObject airplane = set(6, "true");
        assertEquals(Types.ErrorCode.continueOnDevice.ordinal(), airplane.getJSONObject("6").getInt("errorCode"));
    }

    @Test
    public void aCachedSettingIsServedUntilWrittenAndNeverAsAnExecuteAnswer() throws Exception {
        WifiManager wifi = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        assertTrue(get(2).getJSONObject("2").getBoolean("value"));
        wifi.setWifiEnabled(false);
        assertTrue(get(2).getJSONObject("2").getBoolean("value"));

        set(2, "false");
        assertFalse(get(2).getJSONObject("2").getBoolean("value"));

        get(5);
        Phone.Call ping = execute(5, "address", "127.0.0.1");
        assertEquals(Types.ErrorCode.success.ordinal(), errorCode(ping));
        assertTrue(((JSONObject) ping.result()).getJSONObject("result").getLong("value") >= 0);
    }

    @Test
    public void unknownCommandsCodesAndMissingParameters() throws Exception {
        assertEquals("error", phone.call("device", 9, null).end.getString("type"));
        assertEquals("error", phone.call("device", INFO, null).end.getString("type"));
        assertEquals("error", phone.call("device", EXECUTE, new JSONObject().put("params", new JSONArray())).end.getString("type"));
        JSONObject unknownSetting = get(15).getJSONObject("15");
        assertEquals(Types.ErrorCode.generalError.ordinal(), unknownSetting.getInt("errorCode"));

        Phone.Call unknownCode = phone.send("device", EXECUTE, new JSONObject().put("code", 99).put("params", new JSONArray()));
        assertFalse(phone.until(() -> unknownCode.end != null, 300));
    }

    @Test
    public void executeOpensSystemScreens() throws Exception {
        int continueOnDevice = Types.ErrorCode.continueOnDevice.ordinal();
        assertEquals(continueOnDevice, errorCode(execute(6, "package", "com.example.app")));
        assertTrue(started("android.intent.action.DELETE"));
        assertEquals(continueOnDevice, errorCode(execute(8)));
        assertTrue(started(Settings.ACTION_DEVICE_INFO_SETTINGS));
        assertEquals(continueOnDevice, errorCode(execute(10)));
        assertEquals(continueOnDevice, errorCode(execute(15, "query", "flash light")));
        assertTrue(started("play.google.com"));
        assertEquals(Types.ErrorCode.success.ordinal(), errorCode(execute(19, "number", "5551234")));
        assertTrue(started("android.intent.action.DIAL"));
        assertEquals(Types.ErrorCode.success.ordinal(), errorCode(execute(20, "package", phone.app.getPackageName())));
        assertEquals(Types.ErrorCode.success.ordinal(), errorCode(execute(22, "package", phone.app.getPackageName())));
        assertTrue(started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "WifiSettings";
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settingsApp);
        Phone.Call suggestion = phone.send("device", EXECUTE, new JSONObject().put("code", 14).put("params", params("id", "suggestionWifiNetworksScreen")));
        phone.until(() -> started(Settings.ACTION_WIFI_SETTINGS));
        assertNull(suggestion.end);
        back(Activity.RESULT_OK, null);
        phone.until(() -> suggestion.end != null);
        assertEquals(Types.ErrorCode.continueOnDevice.ordinal(), errorCode(suggestion));
        assertEquals(Types.ErrorCode.success.ordinal(), errorCode(execute(12, "url", "https://example.com/")));
        assertTrue(started("android.intent.action.VIEW dat=https://example.com/"));
        assertTrue(execute(25).done());
    }

    /** The phone's APN table: deleting carriers/restore puts back the operator's APNs. */
    public static class Carriers extends ContentProvider {
        String restored;

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            restored = uri.toString();
            return 1;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void executeReadsAppsMediaAndPermissions() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        Files.write(new File(dcim, "a.jpg").toPath(), new byte[3]);
        Files.write(new File(dcim, ".thumbs.jpg").toPath(), new byte[5]);
        JSONArray media = ((JSONObject) execute(17).result()).getJSONArray("result");
        assertEquals("images", media.getJSONObject(0).getString("type"));
        assertEquals(1, media.getJSONObject(0).getJSONArray("data").getJSONObject(0).getInt("amount"));
        assertEquals(3, media.getJSONObject(0).getJSONArray("data").getJSONObject(0).getLong("size"));

        String app = phone.app.getPackageName();
        shadowOf(phone.app.getPackageManager()).setApplicationIcon(app, new BitmapDrawable(phone.app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        JSONObject icons = ((JSONObject) phone.call("device", EXECUTE, new JSONObject().put("code", 24).put("params",
                new JSONArray().put(new JSONObject().put("value", new JSONArray().put(app).put("no.such.app")))))
                .result()).getJSONObject("value");
        assertFalse(icons.getString(app).isEmpty());
        assertEquals("", icons.getString("no.such.app"));

        JSONArray camera = new JSONArray().put(Manifest.permission.CAMERA);
        JSONObject asked = ((JSONObject) execute(21, "permissionType", 0, "requiredPermissions", camera).result()).getJSONObject("result");
        assertFalse(asked.getBoolean("granted"));
        assertEquals(Manifest.permission.CAMERA, asked.getJSONArray("missingPermissions").getString(0));
        shadowOf(phone.app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(((JSONObject) execute(21, "permissionType", 0, "requiredPermissions", camera).result()).getJSONObject("result").getBoolean("granted"));
        assertEquals(Types.ErrorCode.success.ordinal(), errorCode(execute(23)));

        JSONObject closed = ((JSONObject) execute(7, "package", "com.example.app").result()).getJSONObject("result");
        assertEquals("notSupported", closed.getString("value"));
        // Toggling recent apps takes a system right that the app lacks.
        assertTrue(execute(13).done());
        Carriers carriers = Robolectric.setupContentProvider(Carriers.class, "telephony");
        assertEquals(Types.ErrorCode.success.ordinal(), errorCode(execute(16)));
        assertEquals("content://telephony/carriers/restore", carriers.restored);

        assertEquals(Types.ErrorCode.success.ordinal(), errorCode(execute(18, "url", "example.com", "label", "Example", "icon", "http://127.0.0.1:9/x.ico")));
        Intent shortcut = shadowOf(phone.app).getBroadcastIntents().get(shadowOf(phone.app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Example", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void qrScanAnswersTheScannedCodeAndStopClosesIt() throws Exception {
        Phone.Call scan = phone.send("device", EXECUTE, new JSONObject().put("code", 11).put("params", params("text", "Point at the code", "actionbar", false)));
        phone.until(() -> phone.front() instanceof CaptureQR);
        assertEquals("Point at the code", ((TextView) phone.front().findViewById(app.res.ids.ViewIds.descText)).getText().toString());
        back(Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "hello"));
        phone.until(() -> scan.end != null);
        JSONObject result = ((JSONObject) scan.result()).getJSONObject("result");
        assertEquals("hello", result.getString("value"));
        assertEquals(Types.ErrorCode.success.ordinal(), result.getInt("errorCode"));

        Phone.Call stopped = phone.send("device", EXECUTE, new JSONObject().put("code", 11).put("params", new JSONArray()));
        phone.until(() -> phone.front() instanceof CaptureQR && !phone.front().isFinishing());
        Activity proxy = phone.activities.get(phone.activities.size() - 2);
        untilRunning();
        phone.notify(stopped, new JSONObject().put("stop", true));
        phone.until(proxy::isFinishing);
    }

    @Test
    public void addressInfoFromTheNewestLocation() throws Exception {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        PhoneParts.gps();
        Phone.Call call = phone.send("device", EXECUTE, new JSONObject().put("code", 26).put("params", new JSONArray()));
        Location location = PhoneParts.fix(LocationManager.GPS_PROVIDER);
        phone.until(() -> {
            try {
                shadowOf(locationManager).simulateLocation(location);
            } catch (RejectedExecutionException droppedAsOnAPhone) {
                // The helper quits its location thread once it has a fix; a phone drops later
                // updates to it, Robolectric throws.
            }
            return call.end != null;
        });
        JSONObject value = ((JSONObject) call.result()).getJSONObject("value");
        assertEquals(value.toString(), "DE", value.getString("country"));
        assertEquals("Bavaria", value.getString("region"));
        assertEquals(Types.ErrorCode.success.ordinal(), ((JSONObject) call.result()).getInt("errorCode"));
    }

    @Test
    public void batteryDrainRunsUntilTheStopNotification() throws Exception {
        Settings.System.putInt(phone.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(phone.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        JSONObject elements = new JSONObject().put("vibration", true).put("screenBrightness", true);
        Phone.Call drain = phone.send("device", EXECUTE, new JSONObject().put("code", 27).put("params", params("time", 60000, "drainingElements", elements)));
        assertFalse(phone.until(() -> drain.end != null, 300));
        assertEquals(255, Settings.System.getInt(phone.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        untilRunning();
        phone.notify(drain, new JSONObject().put("notification", new JSONObject().put("name", "stop")));
        phone.until(() -> drain.end != null);
        assertEquals("success", ((JSONObject) drain.result()).getString("value"));
        assertEquals(100, Settings.System.getInt(phone.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void startTransferHandsTheCallToWeb2Go() throws Exception {
        List<Intent> opened = new ArrayList<>();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened.add(intent);
            }
        }, new IntentFilter("externalActivityHandler"));
        Phone.Call transfer = phone.send("device", EXECUTE, new JSONObject().put("code", 28).put("params", params("make", "Pixel")));
        phone.until(() -> !opened.isEmpty());
        assertEquals("wirelessTransfer", opened.get(0).getStringExtra("activityName"));
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent("wirelessTransferResolve"));
        phone.until(() -> transfer.end != null);
        assertEquals(0, ((JSONArray) transfer.result()).length());
    }

    @Test
    public void settingsReadEndsWithTheKeysBeforeAnElementThatIsNoObject() throws Exception {
        Phone.Call read = phone.call("device", GET, new JSONObject().put("values", keys(2).put("wifi")));
        assertTrue(read.done());
        assertTrue(byKey(read).has("2"));
    }

    @Test
    public void addressInfoWithoutTheLocationPermissionsAnswersMissingPermission() throws Exception {
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PhoneParts.gps();
        Phone.Call call = execute(26, "options", new JSONObject().put("timeout", 300));
        assertEquals("missingPermission", ((JSONObject) call.result()).getJSONObject("value").getString("reason"));
    }
}
