package com.dortatix.framework.services.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dortatix.framework.kernel.ServiceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private static JSONObject entry(String namespace, String key) throws Exception {
        return new JSONObject().put("namespace", namespace).put("key", key);
    }

    @Test
    public void valuesAreInsertedModifiedAndReadByNamespace() throws Exception {
        Phone phone = Phone.start().waitForBoot();

        assertEquals("inserted", phone.call("dataStore", IPC.protocol.request.SetDBKeyValue, entry("shop", "cart").put("value", "2 apples")).result());
        assertEquals("modified", phone.call("dataStore", IPC.protocol.request.SetDBKeyValue, entry("shop", "cart").put("value", "3 pears")).result());
        assertEquals("inserted", phone.call("dataStore", IPC.protocol.request.SetDBKeyValue, entry("mail", "cart").put("value", "empty")).result());
        assertEquals("3 pears", phone.call("dataStore", IPC.protocol.request.GetDBKeyValue, entry("shop", "cart")).result());

        Phone.Call missing = phone.call("dataStore", IPC.protocol.request.GetDBKeyValue, entry("shop", "it's; DROP"));
        assertEquals("error", missing.end.getString("type"));
        assertEquals("Error loading data", missing.result());

        SQLiteDatabase db = ((DataStore) ServiceManager.getService("dataStore")).mDatastoreHelper.getWritableDatabase();
        phone.call("dataStore", IPC.protocol.request.SetDBKeyValue, entry("shop", "cart").put("value", "4 plums"));
        assertTrue(db.isOpen());
    }
}
