package com.dortatix.framework.services.transfer;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.dortatix.diagnostics.ActivityForResult;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.transfer.filetype.ApplicationData;
import com.dortatix.framework.services.transfer.filetype.FileTypeUtils;
import com.dortatix.framework.services.transfer.handlers.TransferHandlerUtils;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "transfer" service: lists this device's content, and links two devices so that one sends
 * its contacts, messages, call log, calendar, media, documents, apps and wallpaper to the other.
 */
public class Transfer extends Service {

    /** Content types; the ordinal travels as one hex character in each chunk header. */
    public enum SupportedTypes {
        Control,
        Contacts,
        CallLog,
        Sms,
        Calendar,
        Images,
        Video,
        Audio,
        Documents,
        Apps,
        Wallpaper
    }

    /** State of a listing event: more items of its type follow, they are all listed, or none can be read. */
    public enum ContentStatus {
        InProgress,
        Done,
        MissingPermission
    }

    public TransferLink transferLink;

    @Override
    public void setServiceName() {
        mServiceName = "transfer";
    }

    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.request.OPEN_TRANSFER_LINK_SERVER, IPC.MethodNames.openTransferLinkServer);
        mServiceMethodsMap.put(IPC.request.LINK_DEVICE, IPC.MethodNames.linkDevice);
        mServiceMethodsMap.put(IPC.request.GET_LINK_DETAILS, IPC.MethodNames.getLinkDetails);
        mServiceMethodsMap.put(IPC.request.LIST_ITEMS, IPC.MethodNames.listItems);
        mServiceMethodsMap.put(IPC.request.GET_SUPPORTED_CONTENT_TYPES, IPC.MethodNames.getSupportedContentTypes);
        mServiceMethodsMap.put(IPC.request.GET_QUANTITY_AND_SIZE, IPC.MethodNames.getQuantityAndSize);
        mServiceMethodsMap.put(IPC.request.REQUEST_DEFAULT_SMS_APP, IPC.MethodNames.requestDefaultSmsApp);
        mServiceMethodsMap.put(IPC.request.IS_DEFAULT_SMS_APP_ENABLED, IPC.MethodNames.isDefaultSmsAppEnabled);
        mNativeMethodParamNames.put(IPC.MethodNames.openTransferLinkServer, new String[]{IPC.ParameterNames.preferredConnectionTypes});
        mNativeMethodParamNames.put(IPC.MethodNames.linkDevice, new String[]{IPC.ParameterNames.linkDetails});
        mNativeMethodParamNames.put(IPC.MethodNames.listItems, new String[]{IPC.ParameterNames.contentTypes, IPC.ParameterNames.sendEventForXValues});
        mNativeMethodParamNames.put(IPC.MethodNames.getQuantityAndSize, new String[]{IPC.ParameterNames.contentTypes});
        mNativeMethodParamTypes.put(IPC.MethodNames.openTransferLinkServer, new Class[]{JSONArray.class});
        mNativeMethodParamTypes.put(IPC.MethodNames.linkDevice, new Class[]{JSONObject.class});
        mNativeMethodParamTypes.put(IPC.MethodNames.listItems, new Class[]{JSONArray.class, Integer.class});
        mNativeMethodParamTypes.put(IPC.MethodNames.getQuantityAndSize, new Class[]{JSONArray.class});
    }

    @Override
    public Promise internalServiceInitialize() {
        transferLink = new TransferLink(mContext);
        return Promise.resolved(null);
    }

    public Promise openTransferLinkServer(JSONArray preferredConnectionTypes) {
        int count = preferredConnectionTypes != null ? preferredConnectionTypes.length() : 0;
        TransferLinkConnectionType[] types = new TransferLinkConnectionType[count];
        for (int i = 0; i < count; i++) {
            types[i] = TransferLinkConnectionType.valueOf(preferredConnectionTypes.optInt(i, -1));
        }
        return transferLink.startLinkServer(types);
    }

    public Promise linkDevice(JSONObject linkDetails) {
        return transferLink.linkDevice(new TransferLinkDetails(linkDetails));
    }

    public Promise getLinkDetails() {
        return Promise.resolved(transferLink.getLinkDetails().toJSONObject());
    }

    public Promise getSupportedContentTypes() {
        JSONArray types = new JSONArray();
        for (SupportedTypes type : SupportedTypes.values()) {
            if (type != SupportedTypes.Control) {
                types.put(type.ordinal());
            }
        }
        return Promise.resolved(types);
    }

    /**
     * Emits the items of each type in events of at most sendEventForXValues items (all in one when
     * it is missing or 0); the last event of a type is Done, or MissingPermission when the type
     * can't be read. Each item is {type, uuid, status, details}, ready to be sent as it is.
     */
    public Promise listItems(final JSONArray contentTypes, final Integer sendEventForXValues) {
        final Promise promise = new Promise();
        try {
            for (int t = 0; t < contentTypes.length(); t++) {
                SupportedTypes type = SupportedTypes.values()[contentTypes.getInt(t)];
                JSONArray items = readItems(type);
                if (items == null) {
                    promise.emit(new ContentItemEvent(type, ContentStatus.MissingPermission, values(new JSONArray())).toJSON());
                    continue;
                }
                int step = sendEventForXValues != null && sendEventForXValues > 0 ? sendEventForXValues : Math.max(1, items.length());
                int i = 0;
                do {
                    JSONArray slice = new JSONArray();
                    for (int end = Math.min(items.length(), i + step); i < end; i++) {
                        slice.put(items.get(i));
                    }
                    ContentStatus status = i < items.length() ? ContentStatus.InProgress : ContentStatus.Done;
                    promise.emit(new ContentItemEvent(type, status, values(slice)).toJSON());
                } while (i < items.length());
            }
            promise.resolve(null);
        } catch (Exception e) {
            Logger.error("[Transfer] (listItems) Exception: " + e);
            promise.reject(e.toString());
        }
        return promise;
    }

    /** [{type, quantity, totalSize, status}] for each type: files count their bytes, other items their JSON. */
    public Promise getQuantityAndSize(JSONArray contentTypes) {
        JSONArray result = new JSONArray();
        try {
            for (int t = 0; t < contentTypes.length(); t++) {
                SupportedTypes type = SupportedTypes.values()[contentTypes.getInt(t)];
                JSONArray items = readItems(type);
                long totalSize = 0;
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject details = items.getJSONObject(i).getJSONObject("details");
                    totalSize += details.has("size") ? details.optLong("size", 0) : details.toString().length();
                }
                result.put(new JSONObject().put("type", type.ordinal())
                        .put(IPC.ParameterNames.quantity, items != null ? items.length() : 0)
                        .put(IPC.ParameterNames.totalSize, totalSize)
                        .put(IPC.ParameterNames.status, (items != null ? ContentStatus.Done : ContentStatus.MissingPermission).ordinal()));
            }
        } catch (Exception e) {
            Logger.error("[Transfer] (getQuantityAndSize) Exception: " + e);
            return Promise.rejected(e.toString());
        }
        return Promise.resolved(result);
    }

    /** Asks the user to make this app the default SMS app, which writing messages needs; resolves with the outcome. */
    public Promise requestDefaultSmsApp() {
        final Promise promise = new Promise();
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = mContext.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.getPackageName());
        }
        ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {
            @Override
            public void run(int resultCode, Intent data) {
                promise.resolve(resultCode == Activity.RESULT_OK && isDefaultSmsApp());
            }
        });
        return promise;
    }

    public Promise isDefaultSmsAppEnabled() {
        return Promise.resolved(isDefaultSmsApp());
    }

    private boolean isDefaultSmsApp() {
        return mContext.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(mContext));
    }

    private static JSONObject values(JSONArray items) throws JSONException {
        return new JSONObject().put(IPC.ParameterNames.values, items);
    }

    private static final String[] MEDIA_COLUMNS = {BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
    private static final String[] MEDIA_KEYS = {"id", "name", "path", "size"};

    /** The items of a type on this device, or null without the permission to read them. */
    private JSONArray readItems(SupportedTypes type) throws Exception {
        switch (type) {
            case Contacts:
                return query(type, ContactsContract.Contacts.CONTENT_URI, Manifest.permission.READ_CONTACTS,
                        new String[]{BaseColumns._ID, ContactsContract.Contacts.DISPLAY_NAME}, new String[]{"id", "name"}, null, null);
            case CallLog:
                return query(type, CallLog.Calls.CONTENT_URI, Manifest.permission.READ_CALL_LOG,
                        new String[]{BaseColumns._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
                                CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL},
                        new String[]{"id", "number", "date", "duration", "type", "cachedName", "numberPresentation", "cachedNumberType", "cachedNumberLabel"}, null, null);
            case Sms:
                return query(type, Telephony.Sms.CONTENT_URI, Manifest.permission.READ_SMS,
                        new String[]{BaseColumns._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.READ, Telephony.Sms.TYPE,
                                Telephony.Sms.DATE_SENT, Telephony.Sms.SUBJECT, Telephony.Sms.PERSON, Telephony.Sms.STATUS},
                        new String[]{"id", "address", "body", "date", "isRead", "messageType", "dateSent", "subject", "personId", "status"}, null, null);
            case Calendar:
                return query(type, CalendarContract.Events.CONTENT_URI, Manifest.permission.READ_CALENDAR,
                        new String[]{BaseColumns._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.ACCOUNT_TYPE,
                                CalendarContract.Events.ACCOUNT_NAME, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY,
                                CalendarContract.Events.AVAILABILITY, CalendarContract.Events.DURATION, CalendarContract.Events.ORGANIZER,
                                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.EVENT_END_TIMEZONE,
                                CalendarContract.Events.GUESTS_CAN_MODIFY, CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, CalendarContract.Events.RRULE,
                                CalendarContract.Events.RDATE},
                        new String[]{"id", "title", "description", "accountType", "accountName", "dateStart", "dateEnd", "isAllDay", "availability",
                                "duration", "organizer", "eventLocation", "eventTimezone", "eventEndTimezone", "guestsCanModify", "guestsCanSeeGuests",
                                "recurrenceRule", "recurrenceDate"}, null, null);
            case Images:
                return query(type, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaPermission(Manifest.permission.READ_MEDIA_IMAGES),
                        MEDIA_COLUMNS, MEDIA_KEYS, null, null);
            case Video:
                return query(type, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaPermission(Manifest.permission.READ_MEDIA_VIDEO),
                        MEDIA_COLUMNS, MEDIA_KEYS, null, null);
            case Audio:
                return query(type, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaPermission(Manifest.permission.READ_MEDIA_AUDIO),
                        MEDIA_COLUMNS, MEDIA_KEYS, null, null);
            case Documents:
                // Since Android 13 the storage permission can't be had: documents are read with all-files access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionManager.hasManageExternalStoragePermission()) {
                    return null;
                }
                return query(type, MediaStore.Files.getContentUri("external"),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? null : Manifest.permission.READ_EXTERNAL_STORAGE, MEDIA_COLUMNS, MEDIA_KEYS,
                        MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? AND " + MediaStore.MediaColumns.MIME_TYPE + " LIKE ?",
                        new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE), "application/%"});
            case Apps:
                return readApps();
            case Wallpaper:
                return readWallpaper();
            default:
                return new JSONArray();
        }
    }

    /** Media are read with their own permission since Android 13, before with the storage one. */
    private static String mediaPermission(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? permission : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** One item per row: each column under its key, READ as a boolean, a NULL as ""; a null permission asks for none. */
    private JSONArray query(SupportedTypes type, Uri uri, String permission, String[] columns, String[] keys,
                            String selection, String[] selectionArgs) throws JSONException {
        if (permission != null && mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        JSONArray items = new JSONArray();
        try (Cursor cursor = mContext.getContentResolver().query(uri, columns, selection, selectionArgs, null)) {
            while (cursor != null && cursor.moveToNext()) {
                JSONObject details = new JSONObject();
                for (int i = 0; i < columns.length; i++) {
                    int column = cursor.getColumnIndex(columns[i]);
                    if (column < 0 || cursor.isNull(column)) {
                        details.put(keys[i], "");
                    } else if (Telephony.Sms.READ.equals(columns[i])) {
                        details.put(keys[i], cursor.getInt(column) != 0);
                    } else if (cursor.getType(column) == Cursor.FIELD_TYPE_INTEGER) {
                        details.put(keys[i], cursor.getLong(column));
                    } else {
                        details.put(keys[i], cursor.getString(column));
                    }
                }
                items.put(item(type, details));
            }
        }
        return items;
    }

    private JSONArray readApps() throws JSONException {
        PackageManager packageManager = mContext.getPackageManager();
        JSONArray items = new JSONArray();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            ApplicationData app = new ApplicationData(info.packageName, String.valueOf(info.loadLabel(packageManager)),
                    info.sourceDir != null ? new File(info.sourceDir).length() : 0, info.loadIcon(packageManager));
            items.put(item(SupportedTypes.Apps, new JSONObject()
                    .put(IPC.ParameterNames.isSystemApp, (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    .put(IPC.ParameterNames.packageId, app.getPackageId())
                    .put(IPC.ParameterNames.label, app.getLabel())
                    .put(IPC.ParameterNames.size, app.getSize())
                    .put(IPC.ParameterNames.iconBase64, FileTypeUtils.drawableToBase64String(app.getAppIcon()))));
        }
        return items;
    }

    /** The home screen wallpaper, saved as a PNG file to be sent; no item when it can't be read. */
    private JSONArray readWallpaper() throws Exception {
        JSONArray items = new JSONArray();
        Drawable wallpaper;
        try {
            wallpaper = WallpaperManager.getInstance(mContext).getDrawable();
        } catch (SecurityException e) {
            Logger.warn("[Transfer] (readWallpaper) " + e);
            return null;
        }
        if (wallpaper != null) {
            File file = new File(mContext.getCacheDir(), "wallpaper.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                TransferHandlerUtils.drawableToBitmap(wallpaper).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            items.put(item(SupportedTypes.Wallpaper, new JSONObject().put("id", "wallpaper").put("name", file.getName())
                    .put(IPC.ParameterNames.path, file.getPath()).put(IPC.ParameterNames.size, file.length())
                    .put(IPC.ParameterNames.lockScreen, false)
                    .put(IPC.ParameterNames.wallpaperBase64, FileTypeUtils.drawableToBase64String(wallpaper))));
        }
        return items;
    }

    private static JSONObject item(SupportedTypes type, JSONObject details) throws JSONException {
        return new JSONObject().put("type", type.ordinal()).put("uuid", UUID.randomUUID().toString())
                .put(IPC.ParameterNames.status, TransferableContentItemStatus.Ok.ordinal()).put(IPC.ParameterNames.details, details);
    }
}
