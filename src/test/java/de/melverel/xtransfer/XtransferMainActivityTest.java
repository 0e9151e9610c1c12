package de.melverel.xtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.dortatix.framework.services.device.IPC;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.melverel.xtransfer.util.ConfigStore;
import testing.Phone;
import testing.PhoneParts;
import wtg.common.EngineExport;
import wtg.common.EngineImport;

@RunWith(RobolectricTestRunner.class)
public class XtransferMainActivityTest {
    /** The screen as Web2Go opens it, with the run's permissions granted. */
    public static XtransferMainActivity open(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        Intent intent = new Intent(app, XtransferMainActivity.class)
                .putExtra("PRIMARY", "#ff206989").putExtra("DISABLED", "#ffbbd2db")
                .putExtra("SECONDARY", "#ff112233").putExtra("ON_SECONDARY", "#ff4d4d4d")
                .putExtra("make", "Acme").putExtra("model", "X1").putExtra("friendlyName", "Kitchen phone")
                .putExtra("ConfirmST", "1");
        return Robolectric.buildActivity(XtransferMainActivity.class, intent).setup().get();
    }

    @Before
    public void reset() {
        Phone.reset();
    }

    @Test
    public void signsInToTheAccountServerWithANewAccount() {
        XtransferMainActivity screen = open(Manifest.permission.READ_PHONE_STATE);
        Phone.idleUntil(() -> EngineExport.reported("WTG_interact_on_connection_changed true"));
        assertTrue(EngineExport.reported("init_interact localhost 8443 true 1 "));
        assertTrue(EngineExport.reported("intractable_create_account_auto 2 "));
        assertTrue(EngineExport.reported("interact_login_with_token " + ConfigStore.getLong(screen, "device_id")
                + " " + ConfigStore.getString(screen, "token")));
        assertTrue(EngineImport.WTG_P_interact_is_logged_in());
    }

    @Test
    public void tellsTheEngineWhenWifiGoesOffAndOn() {
        XtransferMainActivity screen = open();
        for (int state : new int[]{WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_ENABLED}) {
            screen.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
            Phone.idleUntil(() -> true);
            assertEquals(state == WifiManager.WIFI_STATE_ENABLED, XtransferMainActivity.isWifiEnabled());
        }
        List<String> wifi = new ArrayList<>(EngineExport.reports);
        wifi.removeIf(line -> !line.startsWith("WTG_xfer_on_wifi_status"));
        assertEquals(Arrays.asList("WTG_xfer_on_wifi_status false", "WTG_xfer_on_wifi_status true"), wifi);
    }

    /** The files of the engine's last WTG_xfer_on_files_shared report. */
    static JSONArray shared() throws Exception {
        List<String> reports = new ArrayList<>(EngineExport.reports);
        reports.removeIf(line -> !line.startsWith("WTG_xfer_on_files_shared "));
        return new JSONArray(reports.get(reports.size() - 1).substring("WTG_xfer_on_files_shared ".length()));
    }

    @Test
    public void handsFilesSharedWithItToTheEngine() throws Exception {
        Phone phone = Phone.start();
        PhoneParts.mediaFiles();
        phone.share("DCIM/Camera/IMG_0001.jpg");
        XtransferMainActivity screen = (XtransferMainActivity) phone.front();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        assertEquals("[{\"file\":\"IMG_0001.jpg\",\"size\":" + photo.length() + "}]", shared().toString());

        phone.share("DCIM/Camera/IMG_0002.jpg", "Documents/Notes.pdf");
        assertSame(screen, phone.front());
        assertEquals(2, phone.activities.size());
        long second = new File(photo.getParent(), "IMG_0002.jpg").length();
        assertEquals("[{\"file\":\"IMG_0002.jpg\",\"size\":" + second + "},{\"file\":\"Notes.pdf\",\"size\":4096}]", shared().toString());

        // a file URI, as an app built for Android 6 or older shares one; a file that is gone is left out
        screen.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.fromFile(photo), Uri.fromFile(new File(photo.getParent(), "gone.jpg"))))));
        assertEquals(1, shared().length());
        assertEquals(photo.getPath(), shared().getJSONObject(0).getString("file"));

        // a share of several that carries no stream has no files: nothing more is reported
        screen.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE));
        assertEquals(photo.getPath(), shared().getJSONObject(0).getString("file"));
    }

    @Test
    public void aPageRequestOpensTheScreenAndGetsItsStatsOnceItCloses() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call transfer = phone.send("device", IPC.protocol.request.control.EXECUTE, new JSONObject().put("code", 28)
                .put("params", new JSONArray()
                        .put(new JSONObject().put("key", "friendlyName").put("value", "Kitchen phone"))
                        .put(new JSONObject().put("key", "secondaryColor").put("value", "#ff112233"))));
        phone.until(() -> phone.front() instanceof XtransferMainActivity);
        XtransferMainActivity screen = (XtransferMainActivity) phone.front();
        assertEquals(Color.parseColor("#ff112233"), screen.getWindow().getStatusBarColor());
        String page = shadowOf(screen.webViewFragment.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Kitchen phone") && page.contains("background:#112233"));

        EngineImport.WTG_P_on_transfer_done("{\"contacts\":2}");
        screen.onBackPressed();
        phone.until(() -> transfer.end != null);
        assertTrue(transfer.done());
        assertEquals("[{\"contacts\":2}]", transfer.result().toString());
    }
}
