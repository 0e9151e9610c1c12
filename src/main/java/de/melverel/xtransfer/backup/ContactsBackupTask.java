package de.melverel.xtransfer.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * contacts.json: one object per raw contact, {"name", "phones": [{"number", "type"}],
 * "emails": [{"address", "type"}]} (RestoreContactsTask reads it).
 */
public class ContactsBackupTask extends BackupTask {

    public ContactsBackupTask() {
        super(1L, "contacts.json");
    }

    @Override
    public int write(ContentResolver resolver, OutputStream out) throws Exception {
        Map<Long, JSONObject> contacts = new LinkedHashMap<Long, JSONObject>();
        Cursor cursor = resolver.query(Data.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2}, null, null, Data.RAW_CONTACT_ID);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                JSONObject contact = contacts.get(id);
                if (contact == null) {
                    contact = new JSONObject().put("name", "").put("phones", new JSONArray()).put("emails", new JSONArray());
                    contacts.put(id, contact);
                }
                String mimeType = cursor.getString(1);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.put("name", cursor.getString(2));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getJSONArray("phones").put(new JSONObject().put("number", cursor.getString(2)).put("type", cursor.getInt(3)));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getJSONArray("emails").put(new JSONObject().put("address", cursor.getString(2)).put("type", cursor.getInt(3)));
                }
            }
        } finally {
            cursor.close();
        }
        out.write(new JSONArray(contacts.values()).toString().getBytes("UTF-8"));
        return contacts.size();
    }
}
