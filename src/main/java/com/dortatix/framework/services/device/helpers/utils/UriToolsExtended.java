package com.dortatix.framework.services.device.helpers.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.LinkedHashSet;
import java.util.Set;

/** Content provider look-ups. */
public class UriToolsExtended
{
    /**
     * The accounts that own contacts, as "name;type" entries, each once. Needs READ_CONTACTS; an
     * empty array when the provider gives nothing.
     */
    public static String[] GetAccounts(ContentResolver resolver)
    {
        Set<String> accounts = new LinkedHashSet<>();
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE}, null, null, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    if (cursor.getString(1) != null)
                    {
                        accounts.add(cursor.getString(0) + ";" + cursor.getString(1));
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return accounts.toArray(new String[0]);
    }
}
