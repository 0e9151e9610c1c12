package wtg.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.Telephony;

import de.melverel.xtransfer.FakeProvider;
import de.melverel.xtransfer.XtransferMainActivity;
import de.melverel.xtransfer.XtransferMainActivityTest;
import de.melverel.xtransfer.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import testing.Phone;

/** The engine's calls into the screen: export and import of each kind of data. */
@RunWith(RobolectricTestRunner.class)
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

    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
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
        provider.tables.clear();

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
        provider.tables.clear();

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
        provider.tables.clear();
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
        provider.tables.clear();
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
        File stored = new File(screen.getCacheDir(), "mms_" + restored + "_part_" + parts.get(1).getAsString("_id"));
        assertArrayEquals(png, DeviceUtils.readBytes(new FileInputStream(stored)));
    }
}
