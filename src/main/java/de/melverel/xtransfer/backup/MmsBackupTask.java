package de.melverel.xtransfer.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import de.melverel.xtransfer.util.DeviceUtils;

import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mms.json, beside sms.xml: {"mms": [{"message": {columns, "address"}, "parts": [{columns,
 * "data": Base64 of a part without text}], "adress": [{address, type, charset}]}]} (MmsRestorer).
 */
public class MmsBackupTask extends BackupTask {

    public MmsBackupTask() {
        super(11L, "mms.json");
    }

    @Override
    public int write(ContentResolver resolver, OutputStream out) throws Exception {
        JSONArray messages = new JSONArray();
        Cursor cursor = resolver.query(Uri.parse("content://mms"), null, null, null, "date");
        try {
            while (cursor.moveToNext()) {
                JSONObject message = row(cursor, "_id", "thread_id");
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                JSONArray addresses = new JSONArray();
                Cursor addr = resolver.query(Uri.parse("content://mms/" + id + "/addr"),
                        new String[]{"address", "type", "charset"}, null, null, null);
                while (addr != null && addr.moveToNext()) {
                    JSONObject address = row(addr);
                    addresses.put(address);
                    if (!message.has("address") && !"insert-address-token".equals(address.optString("address"))) {
                        message.put("address", address.optString("address"));
                    }
                }
                if (addr != null) addr.close();
                JSONArray parts = new JSONArray();
                Cursor part = resolver.query(Uri.parse("content://mms/part"), null, "mid=?", new String[]{id}, null);
                while (part != null && part.moveToNext()) {
                    JSONObject item = row(part, "_id", "mid", "_data");
                    if (!item.has("text")) {
                        item.put("data", Base64.encodeToString(DeviceUtils.readBytes(resolver.openInputStream(
                                Uri.parse("content://mms/part/" + part.getString(part.getColumnIndex("_id"))))), Base64.NO_WRAP));
                    }
                    parts.put(item);
                }
                if (part != null) part.close();
                messages.put(new JSONObject().put("message", message).put("parts", parts).put("adress", addresses));
            }
        } finally {
            cursor.close();
        }
        out.write(new JSONObject().put("mms", messages).toString().getBytes("UTF-8"));
        return messages.length();
    }
}
