package com.dortatix.framework.services.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;

import testing.MediaStoreProvider;
import testing.MemoryProvider;
import testing.Phone;
import testing.PhoneParts;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        useFreePortsAndLoopback(app);
    }

    /** The link server's ports: two free ones on this machine; its Wi-Fi address is loopback. */
    static void useFreePortsAndLoopback(Application app) throws Exception {
        do {
            TransferLink.linkServerPort = 20000 + (int) (Math.random() * 40000);
        } while (!free(TransferLink.linkServerPort) || !free(TransferLink.linkServerPort + 1));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    static MemoryProvider provider(String authority) {
        return Robolectric.setupContentProvider(MemoryProvider.class, authority);
    }

    static JSONObject item(Transfer.SupportedTypes type, JSONObject details) throws Exception {
        return new JSONObject().put("type", type.ordinal()).put("uuid", UUID.randomUUID().toString()).put("status", 0).put("details", details);
    }

    /** The data of each event with the given name that the call got so far. */
    static List<JSONObject> events(Phone.Call call, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : call.events) {
            JSONObject result = event.optJSONObject("result");
            if (result != null && name.equals(result.optString("name"))) {
                found.add(result);
            }
        }
        return found;
    }

    /** transferStatus by uuid over all transferResult events of the call. */
    static Map<String, Integer> transferResults(Phone.Call call) {
        Map<String, Integer> results = new HashMap<>();
        for (JSONObject event : events(call, "transferResult")) {
            JSONArray data = event.optJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                results.put(data.optJSONObject(i).optString("uuid"), data.optJSONObject(i).optInt("transferStatus"));
            }
        }
        return results;
    }

    static Phone.Call openServer(Phone phone) throws Exception {
        Phone.Call server = phone.send("transfer", IPC.request.OPEN_TRANSFER_LINK_SERVER,
                new JSONObject().put("preferredConnectionTypes", new JSONArray().put(TransferLinkConnectionType.LAN.ordinal())));
        phone.until(() -> !events(server, "ready").isEmpty());
        return server;
    }

    /** Opens the link server and links this same app to it, as a second device would. */
    private static Phone.Call[] link(Phone phone) throws Exception {
        Phone.Call server = openServer(phone);
        JSONObject details = (JSONObject) phone.call("transfer", IPC.request.GET_LINK_DETAILS, null).result();
        assertEquals("127.0.0.1", details.getJSONObject("details").getString("address"));
        Phone.Call client = phone.send("transfer", IPC.request.LINK_DEVICE, new JSONObject().put("linkDetails", details));
        phone.until(() -> !events(client, "ready").isEmpty());
        return new Phone.Call[]{server, client};
    }

    @Test
    public void linkedDeviceSendsItemsThatTheServerWritesIntoTheProviders() throws Exception {
        MemoryProvider contacts = provider(ContactsContract.AUTHORITY);
        MemoryProvider callLog = provider(CallLog.AUTHORITY);
        MemoryProvider calendar = provider(CalendarContract.AUTHORITY);
        MemoryProvider sms = provider("sms");
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 1);
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550100");
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneRow);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.WRITE_CALENDAR);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Phone phone = Phone.start().waitForBoot();
        Phone.Call[] link = link(phone);

        JSONArray items = new JSONArray()
                .put(item(Transfer.SupportedTypes.Contacts, new JSONObject().put("id", "1").put("name", "Ada Lovelace")))
                .put(item(Transfer.SupportedTypes.CallLog, new JSONObject().put("id", "7").put("number", "+15550101").put("date", 1700000000000L)
                        .put("duration", "42").put("type", CallLog.Calls.INCOMING_TYPE).put("cachedName", "Bob").put("numberPresentation", 1)
                        .put("cachedNumberType", 2).put("cachedNumberLabel", "")))
                .put(item(Transfer.SupportedTypes.Calendar, new JSONObject().put("id", "3").put("title", "Launch")
                        .put("dateStart", 1700000000000L).put("dateEnd", 1700003600000L)))
                .put(item(Transfer.SupportedTypes.Sms, new JSONObject().put("id", "9").put("address", "+15550102").put("body", "Hello")
                        .put("date", "1700000000000").put("isRead", true).put("messageType", 1).put("dateSent", 1700000000123L)))
                .put(item(Transfer.SupportedTypes.Apps, new JSONObject().put("isSystemApp", false).put("packageId", "org.example.notes")
                        .put("label", "Notes").put("size", 1234)));
        phone.notify(link[1], new JSONObject().put("name", "transfer").put("notification", items));
        phone.until(() -> events(link[0], "itemsArrived").size() == 5 && transferResults(link[1]).size() == 5);

        assertTrue(transferResults(link[1]).values().stream().allMatch(status -> status == TransferableContentItemStatus.Ok.ordinal()));
        assertEquals(1, contacts.rows(ContactsContract.RawContacts.CONTENT_URI).size());
        assertTrue(contacts.rows(ContactsContract.Data.CONTENT_URI).stream().anyMatch(row -> "Ada Lovelace".equals(row.get("data1"))));
        assertTrue(contacts.rows(ContactsContract.Data.CONTENT_URI).stream().anyMatch(row -> "+15550100".equals(row.get("data1"))));
        assertEquals("+15550101", callLog.rows(CallLog.Calls.CONTENT_URI).get(0).get(CallLog.Calls.NUMBER));
        assertEquals("Launch", calendar.rows(CalendarContract.Events.CONTENT_URI).get(0).get(CalendarContract.Events.TITLE));
        assertEquals(1700000000123L, sms.rows(Telephony.Sms.CONTENT_URI).get(0).get(Telephony.Sms.DATE_SENT));
        assertEquals("org.example.notes", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());

        // Closing the link from the sending side closes the server: its call ends.
        phone.notify(link[1], new JSONObject().put("name", "close"));
        phone.until(() -> link[0].done());

        // A second link from the same phone sends its items and hears their results too.
        Phone.Call[] again = link(phone);
        phone.notify(again[1], new JSONObject().put("name", "transfer").put("notification",
                new JSONArray().put(item(Transfer.SupportedTypes.Calendar, new JSONObject().put("id", "4").put("title", "Review")))));
        phone.until(() -> events(again[0], "itemsArrived").size() == 1 && transferResults(again[1]).size() == 1);
        assertEquals("Review", calendar.rows(CalendarContract.Events.CONTENT_URI).get(1).get(CalendarContract.Events.TITLE));
        phone.notify(again[1], new JSONObject().put("name", "close"));
        phone.until(() -> again[0].done());
    }

    @Test
    public void listsItemsInEventsOfTheAskedSize() throws Exception {
        MemoryProvider callLog = provider(CallLog.AUTHORITY);
        for (String number : new String[]{"+15550101", "+15550102"}) {
            ContentValues row = new ContentValues();
            row.put(CallLog.Calls.NUMBER, number);
            row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            row.put(CallLog.Calls.DURATION, 42);
            callLog.insert(CallLog.Calls.CONTENT_URI, row);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Phone phone = Phone.start().waitForBoot();

        Phone.Call list = phone.call("transfer", IPC.request.LIST_ITEMS, new JSONObject()
                .put("contentTypes", new JSONArray().put(Transfer.SupportedTypes.CallLog.ordinal()).put(Transfer.SupportedTypes.Contacts.ordinal()))
                .put("sendEventForXValues", 1));

        assertTrue(list.done());
        assertEquals(3, list.events.size());
        JSONObject first = list.events.get(0).getJSONObject("result");
        JSONObject second = list.events.get(1).getJSONObject("result");
        JSONObject contacts = list.events.get(2).getJSONObject("result");
        assertEquals(Transfer.ContentStatus.InProgress.ordinal(), first.getInt("status"));
        assertEquals(Transfer.ContentStatus.Done.ordinal(), second.getInt("status"));
        JSONObject call = second.getJSONObject("details").getJSONArray("values").getJSONObject(0);
        assertEquals(Transfer.SupportedTypes.CallLog.ordinal(), call.getInt("type"));
        assertEquals("+15550102", call.getJSONObject("details").getString("number"));
        assertEquals(36, call.getString("uuid").length());
        assertEquals(Transfer.ContentStatus.MissingPermission.ordinal(), contacts.getInt("status"));
    }

    @Test
    public void countsQuantityAndSizePerType() throws Exception {
        MemoryProvider sms = provider("sms");
        ContentValues row = new ContentValues();
        row.put(Telephony.Sms.ADDRESS, "+15550102");
        row.put(Telephony.Sms.BODY, "Hello");
        sms.insert(Telephony.Sms.CONTENT_URI, row);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        Phone phone = Phone.start().waitForBoot();

        JSONArray counts = (JSONArray) phone.call("transfer", IPC.request.GET_QUANTITY_AND_SIZE, new JSONObject()
                .put("contentTypes", new JSONArray().put(Transfer.SupportedTypes.Sms.ordinal()))).result();

        assertEquals(1, counts.getJSONObject(0).getInt("quantity"));
        assertTrue(counts.getJSONObject(0).getLong("totalSize") > "Hello".length());

        // An image that the media store lists with no size still counts.
        MediaStoreProvider media = MediaStoreProvider.registered();
        media.db.execSQL("INSERT INTO images (_display_name) VALUES ('IMG_0003.jpg')");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Phone.Call images = phone.call("transfer", IPC.request.GET_QUANTITY_AND_SIZE, new JSONObject()
                .put("contentTypes", new JSONArray().put(Transfer.SupportedTypes.Images.ordinal())));
        assertTrue(images.done());
        assertEquals(1, ((JSONArray) images.result()).getJSONObject(0).getInt("quantity"));

        // Documents are read with all-files access: the storage permission can't be had since Android 13.
        media.add("file", "/sdcard/Documents/Notes.pdf", 4096, "external_primary");
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        JSONArray documents = (JSONArray) phone.call("transfer", IPC.request.GET_QUANTITY_AND_SIZE, new JSONObject()
                .put("contentTypes", new JSONArray().put(Transfer.SupportedTypes.Documents.ordinal()))).result();
        assertEquals(1, documents.getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void reportsTheSupportedContentTypes() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONArray types = (JSONArray) phone.call("transfer", IPC.request.GET_SUPPORTED_CONTENT_TYPES, null).result();
        assertEquals(Transfer.SupportedTypes.values().length - 1, types.length());
        assertEquals(Transfer.SupportedTypes.Contacts.ordinal(), types.getInt(0));
    }

    @Test
    public void asksToBecomeTheDefaultSmsApp() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        assertEquals(false, phone.call("transfer", IPC.request.IS_DEFAULT_SMS_APP_ENABLED, null).result());

        // The phone's screen that asks the user for a role; the user accepts
        PhoneParts.otherApps();
        assertEquals(true, phone.call("transfer", IPC.request.REQUEST_DEFAULT_SMS_APP, null).result());
        assertEquals(true, phone.call("transfer", IPC.request.IS_DEFAULT_SMS_APP_ENABLED, null).result());
    }

    private static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void bootFinishesWithTransferAndAnnouncesFrameworkLoaded() {
        List<String> lines = new ArrayList<>();
        Phone phone = Phone.start(lines::add).waitForBoot();
        phone.until(() -> lines.contains("app: frameworkLoaded"));
        AtomicBoolean resolved = new AtomicBoolean();
        FrameworkHostService.frameworkPromise.then(data -> resolved.set(true));
        assertTrue(resolved.get());
        assertTrue(ServiceManager.getService("transfer") instanceof Transfer);
    }
}
