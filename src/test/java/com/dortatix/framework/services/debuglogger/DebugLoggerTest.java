package com.dortatix.framework.services.debuglogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {

    /** The named file in the zip or in a zip inside it, copied out; null when there is none. */
    private static File unzip(InputStream zip, String name) throws Exception {
        ZipInputStream in = new ZipInputStream(zip);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            File found = null;
            if (entry.getName().equals(name)) {
                found = File.createTempFile("unzipped", name);
                Files.copy(in, found.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (entry.getName().endsWith(".zip")) {
                found = unzip(in, name);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void logLevelsAreKeptAndSentToTheBucket() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        for (int level : new int[]{IPC.protocol.request.LOG, IPC.protocol.request.ERROR, IPC.protocol.request.WARNING,
                IPC.protocol.request.DEBUG, IPC.protocol.request.INFO}) {
            assertTrue(phone.call("debugLogger", level, new JSONObject().put("msg", "line " + level)
                    .put("tags", new JSONArray().put("page"))).done());
        }

        assertEquals("{\"name\":\"logSent\"}", phone.call("debugLogger", IPC.protocol.request.SEND_LOGS, null).result().toString());
        File[] sent = Phone.server.stored("mce-debug-field-logs/3G").listFiles();
        assertEquals(1, sent.length);
        assertEquals(0, new File(phone.app.getCacheDir(), "Outbox").list().length);
        File db = unzip(Files.newInputStream(sent[0].toPath()), "debug.db");
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)
                .rawQuery("SELECT severity, data FROM debugLog WHERE data LIKE ? ORDER BY _id", new String[]{"[page]%"})) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        assertEquals("[error [page]line 1, warning [page]line 2, debug [page]line 3, info [page]line 4]", rows.toString());
    }

    @Test
    public void logsThatFailedToSendAreSentOnTheNextStart() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject bucket = new JSONObject().put("configurationStoreName", "services_cloudstorage").put("configurationStoreKey", "serviceURL")
                .put("updateWebService", false);
        phone.call("configuration", 1, bucket.put("configurationStoreValue", Phone.server.url() + "/nowhere"));
        File outbox = new File(phone.app.getCacheDir(), "Outbox");

        phone.send("debugLogger", IPC.protocol.request.SEND_LOGS, null);
        phone.until(() -> outbox.list() != null && outbox.list().length == 1);
        phone.until(() -> false, 500);
        assertEquals(1, outbox.list().length);

        // The next start points the bucket at a server that takes it; the logger starts on its first call.
        Phone next = Phone.start().waitForBoot();
        next.send("debugLogger", IPC.protocol.request.INFO, new JSONObject().put("message", "again"));
        next.until(() -> outbox.list().length == 0);
        assertEquals(1, Phone.server.stored("mce-debug-field-logs/3G").list().length);
    }
}
