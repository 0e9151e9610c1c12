package app.common.util.log;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import app.debuglog.DebugDbHelper;
import app.graphics.svg.SvgDrawable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's logger, and the small static helpers that its callers reach through it: the service
 * argument reader, key/value JSON, the log archive, the SVG loader and the splash image.
 */
public final class Logger {
    private static final String TAG = "mce";

    /** Once set (by the debugLogger service), every line is also kept in debug.db. */
    public static Context context;
    private static DebugDbHelper debugDb;
    private static Context debugDbContext;

    private Logger() {
    }

    // ---- Logging ------------------------------------------------------------------------------

    private static void write(int priority, String severity, String msg, Object... args) {
        String text = String.valueOf(msg);
        if (args != null && args.length > 0 && text.indexOf('%') >= 0) {
            try {
                text = String.format(Locale.ENGLISH, text, args);
            } catch (IllegalFormatException ignored) {
            }
        }
        Log.println(priority, TAG, text);
        Context ctx = context;
        if (ctx != null) {
            try {
                synchronized (Logger.class) {
                    if (debugDb == null || debugDbContext != ctx) {
                        debugDb = new DebugDbHelper(ctx);
                        debugDbContext = ctx;
                    }
                }
                ContentValues row = new ContentValues();
                row.put("timestamp", String.valueOf(System.currentTimeMillis()));
                row.put("severity", severity);
                row.put("data", text);
                debugDb.getWritableDatabase().insert("debugLog", null, row);
            } catch (Exception ignored) {
            }
        }
    }

    public static void log(String msg, Object... args) {
        write(Log.INFO, "log", msg, args);
    }

    public static void info(String msg, Object... args) {
        write(Log.INFO, "info", msg, args);
    }

    public static void debug(String msg, Object... args) {
        write(Log.DEBUG, "debug", msg, args);
    }

    public static void logDebug(String msg, Object... args) {
        debug(msg, args);
    }

    public static void warn(String msg, Object... args) {
        write(Log.WARN, "warning", msg, args);
    }

    public static void warning(String msg, Object... args) {
        warn(msg, args);
    }

    public static void logWarning(String msg, Object... args) {
        warn(msg, args);
    }

    public static void error(String msg, Object... args) {
        write(Log.ERROR, "error", msg, args);
    }

    public static void e(String msg, Object... args) {
        error(msg, args);
    }

    public static void c(String msg, Object... args) {
        error(msg, args);
    }

    public static void logError(String msg, Object... args) {
        error(msg, args);
    }

    public static void errorWithDetails(String msg, Object... args) {
        error(msg, args);
    }

    public static void critical(String msg, Object... args) {
        write(Log.ASSERT, "critical", msg, args);
    }

    public static void logWithTag(String tag, String msg) {
        write(Log.INFO, "log", "[" + tag + "] " + msg);
    }

    // ---- Service arguments --------------------------------------------------------------------

    /**
     * Reads one service-call argument as the method's parameter type: String, JSONArray,
     * JSONObject, int, long, double, boolean or Object. A missing argument gives null.
     */
    public static Object readArgument(Class<?> type, JSONObject args, String name) throws Exception {
        Object value = args.opt(name);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        } else if (type == JSONArray.class) {
            return value instanceof JSONArray ? value : new JSONArray(value.toString());
        } else if (type == JSONObject.class) {
            return value instanceof JSONObject ? value : new JSONObject(value.toString());
        } else if (type == Integer.TYPE || type == Integer.class) {
            return args.getInt(name);
        } else if (type == Long.TYPE || type == Long.class) {
            return args.getLong(name);
        } else if (type == Double.TYPE || type == Double.class) {
            return args.getDouble(name);
        } else if (type == Boolean.TYPE || type == Boolean.class) {
            return args.getBoolean(name);
        }
        return value;
    }

    // ---- Key/value JSON -----------------------------------------------------------------------

    /** [{"key": k, "value": v}, ...] to {k: v, ...}; entries without a key are skipped. */
    public static JSONObject fromKeyValueArray(JSONArray array) {
        JSONObject result = new JSONObject();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry != null && entry.has("key")) {
                try {
                    result.put(entry.optString("key"), entry.opt("value"));
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    // ---- Log archive --------------------------------------------------------------------------

    /**
     * Zips the files into destDir, under a name made of the current UTC time
     * (yyyy-MM-dd'T'HH:mm:ss'Z'.zip). A file named twice goes in once.
     * Returns the zip's path, or null when it failed.
     */
    public static String zip(String[] files, String destDir) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        File dir = new File(destDir);
        dir.mkdirs();
        File zipFile = new File(dir, format.format(new Date()) + ".zip");
        byte[] buffer = new byte[8192];
        Set<String> names = new HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : files) {
                File file = new File(path);
                if (!file.isAbsolute()) {
                    file = new File(dir, path);
                }
                if (!file.isFile() || file.equals(zipFile) || !names.add(file.getName())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        } catch (Exception e) {
            zipFile.delete();
            return null;
        }
        return zipFile.getAbsolutePath();
    }

    // ---- Images -------------------------------------------------------------------------------

    /** Parses an SVG document; throws when it is not one. */
    public static SvgDrawable loadSvg(InputStream in, int width, int height, boolean antiAlias) throws Exception {
        return new SvgDrawable(in);
    }

    public static SvgDrawable getSvg(InputStream in, int width, int height, boolean antiAlias) throws Exception {
        return loadSvg(in, width, height, antiAlias);
    }

    /**
     * The splash image: type "svg" holds SVG text; any other type a Base64-encoded bitmap (PNG,
     * JPEG).
     */
    public static ImageView createImageView(Context ctx, String type, String data) throws Exception {
        ImageView view = new ImageView(ctx);
        if ("svg".equalsIgnoreCase(type)) {
            view.setImageDrawable(loadSvg(new ByteArrayInputStream(data.getBytes()), 0, 0, false).getDrawable());
        } else {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }
}
