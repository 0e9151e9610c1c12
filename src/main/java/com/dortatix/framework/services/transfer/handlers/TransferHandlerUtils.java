package com.dortatix.framework.services.transfer.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.dortatix.framework.services.transfer.Transfer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the handler for a transferred item and holds the helpers the handlers share.
 */
public class TransferHandlerUtils {

    /** The handler class of each content type; TransferLink asks it whether items go in batches. */
    public static final Map<Transfer.SupportedTypes, Class<? extends TransferHandler>> HandlerMapping =
            new EnumMap<>(Transfer.SupportedTypes.class);

    static {
        HandlerMapping.put(Transfer.SupportedTypes.Contacts, ContactHandler.class);
        HandlerMapping.put(Transfer.SupportedTypes.CallLog, CallLogHandler.class);
        HandlerMapping.put(Transfer.SupportedTypes.Sms, SmsHandler.class);
        HandlerMapping.put(Transfer.SupportedTypes.Calendar, CalendarHandler.class);
        HandlerMapping.put(Transfer.SupportedTypes.Images, MultimediaHandler.class);
        HandlerMapping.put(Transfer.SupportedTypes.Video, MultimediaHandler.class);
        HandlerMapping.put(Transfer.SupportedTypes.Audio, MultimediaHandler.class);
        HandlerMapping.put(Transfer.SupportedTypes.Documents, MultimediaHandler.class);
        HandlerMapping.put(Transfer.SupportedTypes.Apps, AppsHandler.class);
        HandlerMapping.put(Transfer.SupportedTypes.Wallpaper, WallpaperHandler.class);
    }

    /** Whether every chunk of the type carries JSON text; files are sent as raw data chunks. */
    public static boolean isJsonType(int type) {
        Class<?> handler = HandlerMapping.get(Transfer.SupportedTypes.values()[type]);
        return handler == null || !MultimediaHandler.class.isAssignableFrom(handler);
    }

    /** The handler that writes a batch of items of the type, or null if the type has no batches. */
    public static TransferHandler getMatchingHandlerForArray(Transfer.SupportedTypes type, JSONArray items) {
        switch (type) {
            case Contacts:
                return new ContactHandler(items);
            case CallLog:
                return new CallLogHandler(items);
            case Sms:
                return new SmsHandler(items);
            case Calendar:
                return new CalendarHandler(items);
            default:
                return null;
        }
    }

    /** The handler of one item, chosen by its "type". */
    public static TransferHandler getMatchingHandler(Context context, JSONObject item) throws JSONException {
        switch (Transfer.SupportedTypes.values()[item.getInt("type")]) {
            case Contacts:
                return new ContactHandler(item);
            case CallLog:
                return new CallLogHandler(item);
            case Sms:
                return new SmsHandler(item);
            case Calendar:
                return new CalendarHandler(item);
            case Apps:
                return new AppsHandler(item);
            case Wallpaper:
                return new WallpaperHandler(item);
            case Images:
            case Video:
            case Audio:
            case Documents:
                return new MultimediaHandler(item);
            default:
                return null;
        }
    }

    /**
     * One chunk: the type (one hex character), the chunk indicator, the 36-character uuid, then
     * the content if any. The first 38 bytes are the header that the receiver cuts off.
     */
    public static byte[] getCombinedByteArray(String type, String uuid, String chunkIndicator, String content) {
        return (type + chunkIndicator + uuid + (content != null ? content : "")).getBytes(StandardCharsets.UTF_8);
    }

    public static boolean isFileMatchingSize(String path, long size) {
        File file = new File(path);
        return file.isFile() && file.length() == size;
    }

    /** The drawable drawn at its own size (at least 1x1). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** A file URL of an iOS device names no Android folder: its file goes to the camera folder. */
    public static String parseIOSPathToAndroidPath(String path) {
        String name = Uri.parse(path).getLastPathSegment();
        name = name == null ? "" : new File(name.replace('\\', '/')).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "file_" + Integer.toHexString(path.hashCode());
        }
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                name).getPath();
    }

    /** Lets the media scanner index a received file so that the gallery shows it. */
    public static void refreshGallery(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static ArrayList<String> convertJSONArrayToArrayList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public static ArrayList<JSONObject> convertJSONArrayToJObjectArrayList(JSONArray array) throws JSONException {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
