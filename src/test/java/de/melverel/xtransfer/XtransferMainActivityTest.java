package de.melverel.xtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.OpenableColumns;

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

    @Test
    public void handsFilesSharedWithItToTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getFilesDir(), "photo.jpg");
        photo.createNewFile();
        Uri notes = Uri.parse("content://media/shared/notes");
        FakeProvider.register().insert(notes, FakeProvider.values(OpenableColumns.DISPLAY_NAME, "notes.pdf", OpenableColumns.SIZE, 2048));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, XtransferMainActivity.class).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(photo),
                        Uri.fromFile(new File(app.getFilesDir(), "gone.jpg")), notes)));
        Robolectric.buildActivity(XtransferMainActivity.class, share).setup();

        String line = EngineExport.reports.stream().filter(l -> l.startsWith("WTG_xfer_on_files_shared ")).findFirst().get();
        JSONArray files = new JSONArray(line.substring("WTG_xfer_on_files_shared ".length()));
        assertEquals(2, files.length());
        assertEquals(photo.getPath(), files.getJSONObject(0).getString("file"));
        assertEquals("notes.pdf", files.getJSONObject(1).getString("file"));
        assertEquals(2048, files.getJSONObject(1).getLong("size"));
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
