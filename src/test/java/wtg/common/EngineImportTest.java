package wtg.common;

import static de.melverel.xtransfer.FakeProvider.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.Telephony;

import de.melverel.xtransfer.FakeProvider;
import de.melverel.xtransfer.XtransferMainActivity;
import de.melverel.xtransfer.XtransferMainActivityTest;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.wifi.WifiDirectManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowTelephony;

import app.AppContext;
import testing.Phone;
import testing.PhoneParts;
import testing.WifiP2pShadow;

/** The engine's calls into the screen: export and import of each kind of data, Wi-Fi Direct. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pShadow.class)
public class EngineImportTest {
    FakeProvider provider;
    XtransferMainActivity screen;

    @Before
    public void open() {
        Phone.reset();
        provider = FakeProvider.register();
        screen = XtransferMainActivityTest.open(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
    }

    /** Asks the screen to export one type, as the engine would, and returns the file it reports. */
    static String export(long type) {
        EngineImport.WTG_P_export_data(type);
        String start = "WTG_xfer_on_export_data " + type + " /";
        Phone.idleUntil(() -> EngineExport.reported(start));
        synchronized (EngineExport.reports) {
            for (String line : EngineExport.reports) {
                if (line.startsWith(start)) {
                    return line.split(" ")[2];
                }
            }
        }
        throw new AssertionError();
    }

    static void imported(long type, String path, String status) {
        EngineImport.WTG_P_import_data(type, path);
        Phone.idleUntil(() -> EngineExport.reported("WTG_xfer_on_import_data_status " + type + " " + status));
    }

    ContentValues only(String table) {
        List<ContentValues> rows = provider.rows(table);
        assertEquals(table + ": " + rows, 1, rows.size());
        return rows.get(0);
    }

    @Test
    public void contactsGoToAFileAndBackIntoTheProvider() {
        provider.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, 4, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, Data.DATA1, "Ada Lovelace"));
        provider.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, 4, Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Data.DATA1, "+44 20 7946 0000", Data.DATA2, 2));
        provider.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, 4, Data.MIMETYPE, Email.CONTENT_ITEM_TYPE, Data.DATA1, "ada@example.org", Data.DATA2, 1));
        String file = export(1);
        provider.rows.clear();

        imported(1, file, "true 1 1");
        long rawContact = only("com.android.contacts/raw_contacts").getAsLong("_id");
        List<ContentValues> data = provider.rows("com.android.contacts/data");
        assertEquals(3, data.size());
        for (ContentValues row : data) {
            assertEquals(rawContact, (long) row.getAsLong(Data.RAW_CONTACT_ID));
        }
        assertEquals("Ada Lovelace", data.get(0).getAsString(Data.DATA1));
        assertEquals("+44 20 7946 0000", data.get(1).getAsString(Data.DATA1));
        assertEquals(2, (int) data.get(1).getAsInteger(Data.DATA2));
        assertEquals("ada@example.org", data.get(2).getAsString(Data.DATA1));
    }

    @Test
    public void callLogGoesToAFileAndBackIntoTheProvider() {
        provider.insert(CallLog.Calls.CONTENT_URI, values(CallLog.Calls.NUMBER, "+15550100", CallLog.Calls.DATE, 1700000000000L,
                CallLog.Calls.DURATION, 61, CallLog.Calls.TYPE, 2, CallLog.Calls.CACHED_NAME, "Bob"));
        String file = export(2);
        provider.rows.clear();

        imported(2, file, "true 1 1");
        ContentValues call = only("call_log/calls");
        assertEquals("+15550100", call.getAsString(CallLog.Calls.NUMBER));
        assertEquals("1700000000000", call.getAsString(CallLog.Calls.DATE));
        assertEquals("61", call.getAsString(CallLog.Calls.DURATION));
        assertEquals("2", call.getAsString(CallLog.Calls.TYPE));
        assertEquals("Bob", call.getAsString(CallLog.Calls.CACHED_NAME));
    }

    @Test
    public void smsGoToAFileAndBackIntoTheProvider() {
        provider.insert(Telephony.Sms.CONTENT_URI, values(Telephony.Sms.ADDRESS, "+15550101", Telephony.Sms.DATE, 1700000000001L,
                Telephony.Sms.READ, 1, Telephony.Sms.BODY, "Tea at 5? <b>& ü</b> 100%", Telephony.Sms.STATUS, -1, Telephony.Sms.TYPE, 1));
        String file = export(3);
        provider.rows.clear();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(screen.getPackageName());

        imported(3, file, "true 1 1");
        ContentValues sms = only("sms");
        assertEquals("+15550101", sms.getAsString(Telephony.Sms.ADDRESS));
        assertEquals("Tea at 5? <b>& ü</b> 100%", sms.getAsString(Telephony.Sms.BODY));
        assertEquals("1700000000001", sms.getAsString(Telephony.Sms.DATE));
        assertEquals("1", sms.getAsString(Telephony.Sms.READ));
        assertEquals("-1", sms.getAsString(Telephony.Sms.STATUS));
        assertEquals("1", sms.getAsString(Telephony.Sms.TYPE));
    }

    @Test
    public void smsGoBackIntoTheProviderOnAPhoneWithNoDefaultSmsApp() {
        provider.insert(Telephony.Sms.CONTENT_URI, values(Telephony.Sms.ADDRESS, "+15550105", Telephony.Sms.DATE, 1,
                Telephony.Sms.READ, 0, Telephony.Sms.BODY, "Hi", Telephony.Sms.STATUS, -1, Telephony.Sms.TYPE, 1));
        String file = export(3);
        provider.rows.clear();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);

        imported(3, file, "true 1 1");
        assertEquals("Hi", only("sms").getAsString(Telephony.Sms.BODY));
    }

    @Test
    public void mmsGoToAFileAndBackIntoTheProvider() throws Exception {
        Uri mms = provider.insert(Uri.parse("content://mms"), values("thread_id", 3, "msg_box", 1, "read", 1, "sub", "Photo",
                "m_id", "m-1", "date", 1700000000, "m_type", 132, "ct_t", "application/vnd.wap.multipart.related"));
        String id = mms.getLastPathSegment();
        provider.insert(Uri.parse("content://mms/" + id + "/addr"), values("address", "+15550102", "type", 137, "charset", 106));
        provider.insert(Uri.parse("content://mms/part"), values("mid", id, "seq", 0, "ct", "text/plain", "text", "Look"));
        Uri image = provider.insert(Uri.parse("content://mms/part"), values("mid", id, "seq", 1, "ct", "image/png", "name", "a.png"));
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        try (OutputStream out = screen.getContentResolver().openOutputStream(Uri.parse("content://mms/part/" + image.getLastPathSegment()))) {
            out.write(png);
        }
        String file = export(11);
        provider.rows.clear();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");

        imported(11, file, "true 1 1");
        ContentValues message = only("mms");
        assertEquals("7", message.getAsString("thread_id"));
        assertEquals("m-1", message.getAsString("m_id"));
        assertEquals("Photo", message.getAsString("sub"));
        String restored = message.getAsString("_id");
        assertEquals("+15550102", only("mms/" + restored + "/addr").getAsString("address"));
        List<ContentValues> parts = provider.rows("mms/" + restored + "/part");
        assertEquals("Look", parts.get(0).getAsString("text"));
        assertEquals("image/png", parts.get(1).getAsString("ct"));
        assertNull(parts.get(1).getAsString("text"));
        File stored = new File(screen.getCacheDir(), "mms_" + restored + "_part_" + parts.get(1).getAsString("_id"));
        assertArrayEquals(png, DeviceUtils.readBytes(new FileInputStream(stored)));
    }

    static WifiP2pDevice device(String name, String address, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = status;
        return device;
    }

    @Test
    public void wifiDirectListensDiscoversConnectsAndDisconnects() throws Exception {
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        EngineImport.WTG_P_wd_init(false);
        WifiDirectManager manager = AppContext.getWifiPeerHandler();
        Phone.idleUntil(() -> manager.channel != null && !manager.stopped);

        screen.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("Kitchen phone", "02:00:00:00:00:01", WifiP2pDevice.AVAILABLE)));
        Phone.idleUntil(() -> EngineExport.reported("WTG_wd_on_listen Kitchen phone 02:00:00:00:00:01"));

        WifiP2pShadow.peers.update(device("Busy phone", "02:00:00:00:00:03", WifiP2pDevice.CONNECTED));
        WifiP2pShadow.near("02:00:00:00:00:02", "Lounge tablet", null, false);
        Phone.idleUntil(() -> EngineExport.reported("WTG_wd_on_discover [Lounge tablet,02:00:00:00:00:02]"));

        // the tablet connects and owns the group (as near(..., true) does, without its app on port 9999)
        WifiP2pShadow.group = new WifiP2pInfo();
        WifiP2pShadow.group.groupFormed = true;
        WifiP2pShadow.group.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        screen.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        Phone.idleUntil(() -> EngineExport.reported("WTG_wd_on_connect 192.168.49.1 false"));

        EngineImport.WTG_P_wd_disconnect();
        assertTrue(manager.stopped);
        assertEquals(null, WifiP2pShadow.group);
    }

    @Test
    public void findsTheContentFoldersAndWatchesThem() throws Exception {
        PhoneParts.mediaFiles();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        EngineImport.WTG_P_detect_content_paths();
        Phone.idleUntil(() -> EngineExport.reported("WTG_xfer_on_detect_content_paths true"));
        assertTrue(Arrays.asList(EngineImport.WTG_P_get_content_paths(4)).contains(photo.getParent()));
        assertTrue(Arrays.asList(EngineImport.WTG_P_get_content_paths(8))
                .contains(DeviceUtils.getPublicDirectoryPath(Environment.DIRECTORY_DOCUMENTS)));

        photo.delete();
        Phone.idleUntil(() -> EngineExport.reported("WTG_xfer_on_file_deleted " + photo.getPath()));
    }

    @Test
    public void exportAsksForAMissingPermissionAndGoesOnOnlyOnceGranted() {
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        provider.insert(CallLog.Calls.CONTENT_URI, values(CallLog.Calls.NUMBER, "+15550103"));
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            EngineImport.WTG_P_export_data(2);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(2, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG}, request.requestedPermissions);
            if (answer == PackageManager.PERMISSION_GRANTED) {
                shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
            }
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        }
        assertTrue(EngineExport.reported("WTG_xfer_on_export_data_status 2 false 0 0"));
        assertTrue(new File(export(2)).exists());
    }

    @Test
    public void smsRestoreFirstAsksForTheSmsRoleAndGoesOnOnceGiven() {
        provider.insert(Telephony.Sms.CONTENT_URI, values(Telephony.Sms.ADDRESS, "+15550104", Telephony.Sms.DATE, 1,
                Telephony.Sms.READ, 0, Telephony.Sms.BODY, "Hi", Telephony.Sms.STATUS, -1, Telephony.Sms.TYPE, 1));
        String file = export(3);
        provider.rows.clear();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        ShadowRoleManager roles = shadowOf(screen.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_SMS);

        EngineImport.WTG_P_import_data(3, file);
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(999, ask.requestCode);
        assertEquals(RoleManager.ROLE_SMS, ask.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        Phone.idleUntil(() -> true);
        assertTrue(provider.rows("sms").isEmpty());

        roles.addHeldRole(RoleManager.ROLE_SMS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(screen.getPackageName());
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Phone.idleUntil(() -> EngineExport.reported("WTG_xfer_on_import_data_status 3 true 1 1"));
        assertEquals("Hi", only("sms").getAsString(Telephony.Sms.BODY));
    }
}
