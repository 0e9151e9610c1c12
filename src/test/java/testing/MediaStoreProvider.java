package testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;

import org.robolectric.shadows.ShadowContentResolver;

/** The phone's media store: one SQLite table per media kind, queried as Android would. */
public class MediaStoreProvider extends ContentProvider {
    public final SQLiteDatabase db = SQLiteDatabase.create(null);

    /** A media store that the phone's content resolver answers with. */
    public static MediaStoreProvider registered() {
        MediaStoreProvider media = new MediaStoreProvider();
        media.onCreate();
        ShadowContentResolver.registerProviderInternal("media", media);
        return media;
    }

    @Override
    public boolean onCreate() {
        for (String kind : new String[]{"audio", "images", "video", "file"}) {
            db.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, _size INTEGER, volume_name TEXT,"
                    + " media_type INTEGER, mime_type TEXT)");
        }
        return true;
    }

    /** A file of this kind (audio, images, video or file) at path. */
    public void add(String kind, String path, long size, String volume) {
        ContentValues row = new ContentValues();
        row.put("_display_name", new File(path).getName());
        row.put("_data", path);
        row.put("_size", size);
        row.put("volume_name", volume);
        row.put("media_type", Arrays.asList("file", "images", "audio", "video").indexOf(kind));
        row.put("mime_type", URLConnection.guessContentTypeFromName(path));
        db.insert(kind, null, row);
    }

    /** The kind's rows, or the one row of an item's URI (…/images/media/ID), as Android answers. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = "_id = " + uri.getLastPathSegment() + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
