package de.melverel.xtransfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The phone's SMS, MMS, contacts and call-log providers, which Robolectric lacks: rows kept in
 * memory by authority and path ("sms", "mms/part", "call_log/calls"), selections of the form
 * "column=?" or "column=value", each row's file (its stream) under the app's cache, and a thread id for any
 * recipient.
 */
public class FakeProvider extends ContentProvider {
    public final Map<String, List<ContentValues>> tables = new ConcurrentHashMap<>();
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

    public List<ContentValues> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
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
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : rows(table(uri))) {
            int is = selection == null ? -1 : selection.indexOf('=');
            if (is < 0 || (args != null ? args[0] : selection.substring(is + 1)).equals(row.getAsString(selection.substring(0, is)))) {
                rows.add(row);
            }
        }
        Set<String> columns = new LinkedHashSet<>();
        if (projection != null) {
            columns.addAll(java.util.Arrays.asList(projection));
        } else {
            rows.forEach(row -> columns.addAll(row.keySet()));
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : rows) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            columns.forEach(column -> builder.add(row.get(column)));
        }
        return cursor;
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

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
