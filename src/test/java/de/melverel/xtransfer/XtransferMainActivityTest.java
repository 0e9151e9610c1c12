package de.melverel.xtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.melverel.xtransfer.util.ConfigStore;
import testing.Phone;
import wtg.common.CallbackInterface;
import wtg.common.EngineExport;
import wtg.common.EngineImport;

@RunWith(RobolectricTestRunner.class)
public class XtransferMainActivityTest {
    static final List<String> stats = new ArrayList<>();

    /** The screen as Web2Go opens it, with the run's permissions granted. */
    public static XtransferMainActivity open(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        Intent intent = new Intent(app, XtransferMainActivity.class)
                .putExtra("Callback", (CallbackInterface) stats::add)
                .putExtra("PRIMARY", "#ff206989").putExtra("DISABLED", "#ffbbd2db")
                .putExtra("SECONDARY", "#ff112233").putExtra("ON_SECONDARY", "#ff4d4d4d")
                .putExtra("make", "Acme").putExtra("model", "X1").putExtra("friendlyName", "Kitchen phone")
                .putExtra("ConfirmST", "1");
        return Robolectric.buildActivity(XtransferMainActivity.class, intent).setup().get();
    }

    @Before
    public void reset() {
        Phone.reset();
        stats.clear();
    }

    @Test
    public void opensInTheColoursAndNamesPassedAndHandsTheStatsToTheCallback() {
        XtransferMainActivity screen = open();
        assertEquals(Color.parseColor("#ff112233"), screen.getWindow().getStatusBarColor());
        String page = shadowOf(screen.webViewFragment.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("color:#206989\">X-Transfer") && page.contains("Kitchen phone")
                && page.contains("Acme X1") && page.contains("background:#112233"));

        EngineImport.WTG_P_on_transfer_done("{\"contacts\":2}");
        assertEquals(Arrays.asList("{\"contacts\":2}"), stats);
    }

    @Test
    public void signsInToTheAccountServerWithANewAccount() {
        XtransferMainActivity screen = open(Manifest.permission.READ_PHONE_STATE);
        Phone.idleUntil(() -> EngineExport.reported("WTG_interact_on_connection_changed true"));
        System.out.println(EngineExport.reports);
        assertTrue(EngineExport.reported("init_interact localhost 8443 true 1"));
        assertTrue(EngineExport.reported("intractable_create_account_auto 2 "));
        assertTrue(InteractAccount.pendingFlag);
        assertEquals(InteractAccount.deviceId, ConfigStore.getLong(screen, "device_id"));
        assertEquals(EngineImport.WTG_P_interact_get_login_token().trim(),
                android.util.Base64.encodeToString(ConfigStore.getString(screen, "token").getBytes(), 0).trim());
    }
}
