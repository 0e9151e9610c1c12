package de.melverel.xtransfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import testing.MemoryProvider;

/**
 * The phone's SMS, MMS, contacts and call-log providers, which Robolectric lacks: rows kept in
 * memory by authority and path ("sms", "mms/part", "call_log/calls"), selections of the form
 * "column=?" or "column=value", each row's file (its stream) under the app's cache, and a thread id for any
 * recipient.
 */
public class FakeProvider extends MemoryProvider {
    private long nextId = 1;

    public static FakeProvider register() {
        FakeProvider provider = new FakeProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms;com.android.contacts;call_log;media";
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        for (String authority : info.authority.split(";")) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        return provider;
    }

    /** A row from column, value, column, value ... */
    public static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    public synchronized List<ContentValues> rows(String table) {
        return rows.computeIfAbsent(table, t -> new ArrayList<>());
    }

    private static String table(Uri uri) {
        return uri.getAuthority() + uri.getPath();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId);
        rows(table(uri)).add(row);
        Uri rowUri = ContentUris.withAppendedId(uri, nextId++);
        File file = new File(getContext().getCacheDir(), table(rowUri).replace('/', '_'));
        ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(rowUri, () -> stream(() -> new FileOutputStream(file)));
        resolver.registerInputStreamSupplier(rowUri, () -> stream(() -> new FileInputStream(file)));
        return rowUri;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if ("/threadID".equals(uri.getPath())) {
            MatrixCursor thread = new MatrixCursor(new String[]{"_id"});
            thread.addRow(new Object[]{7});
            return thread;
        }
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows(table(uri))) {
            int is = selection == null ? -1 : selection.indexOf('=');
            if (is < 0 || (args != null ? args[0] : selection.substring(is + 1)).equals(row.getAsString(selection.substring(0, is)))) {
                found.add(row);
            }
        }
        return cursor(found, projection);
    }

    interface Opener<T> {
        T open() throws FileNotFoundException;
    }

    static <T> T stream(Opener<T> opener) {
        try {
            return opener.open();
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
