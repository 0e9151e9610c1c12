package testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the phone's contacts, call log, calendar and SMS providers: keeps the rows
 * inserted under each path and answers a query with the rows of its path that have the values of
 * each "column = ?" in the selection (any other selection is ignored).
 */
public class MemoryProvider extends ContentProvider {
    public final Map<String, List<ContentValues>> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    public synchronized List<ContentValues> rows(Uri uri) {
        return rows.computeIfAbsent(uri.getPath(), path -> new ArrayList<>());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_id")) {
            row.put("_id", rows(uri).size() + 1);
        }
        rows(uri).add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows(uri)) {
            if (matches(row, selection, args)) {
                found.add(row);
            }
        }
        return cursor(found, projection);
    }

    /** The rows with the projection's columns, or with all of their columns without one, as a provider answers. */
    protected static Cursor cursor(List<ContentValues> rows, String[] projection) {
        Set<String> columns = new LinkedHashSet<>();
        if (projection != null) {
            columns.addAll(Arrays.asList(projection));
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

    private static boolean matches(ContentValues row, String selection, String[] args) {
        String[] terms = selection == null ? new String[0] : selection.split("(?i) AND ");
        for (int i = 0; i < terms.length; i++) {
            Matcher term = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*").matcher(terms[i]);
            if (term.matches() && args != null && i < args.length && !args[i].equals(row.getAsString(term.group(1)))) {
                return false;
            }
        }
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
