package de.melverel.xtransfer.mms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adds each contact of contacts.json (ContactsBackupTask) as a new raw contact with its data. */
public class RestoreContactsTask extends RestoreTask {

    public RestoreContactsTask(String filePath) {
        super(1L, filePath);
    }

    @Override
    public void restore(ContentResolver resolver, JSONObject contact) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE, contact.optString("name"), 0));
        JSONArray phones = contact.optJSONArray("phones");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            ops.add(data(Phone.CONTENT_ITEM_TYPE, phones.getJSONObject(i).optString("number"), phones.getJSONObject(i).optInt("type")));
        }
        JSONArray emails = contact.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            ops.add(data(Email.CONTENT_ITEM_TYPE, emails.getJSONObject(i).optString("address"), emails.getJSONObject(i).optInt("type")));
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** A data row of the raw contact inserted first: DATA1 the value, DATA2 its type. */
    public static ContentProviderOperation data(String mimeType, String value, int type) {
        ContentProviderOperation.Builder row = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mimeType).withValue(Data.DATA1, value);
        return (type != 0 ? row.withValue(Data.DATA2, type) : row).build();
    }
}
