/*
 * Writes received call-log entries into the CallLog.Calls table, following the same
 * three-constructor pattern as the other content handlers. The single-item JSON constructor uses
 * throwing getters, so every key in "details" is required. It converts the numeric call type into
 * a CallLogType by a one-based index. No bytes cross the socket. writeContentItem checks
 * WRITE_CALL_LOG, then inserts one row or a batch. In a batch, malformed entries are logged and
 * skipped rather than failing the whole write.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.CallLog;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;
import com.dortatix.framework.services.transfer.filetype.CallLogItem;

import app.common.util.log.Logger;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.zeromq.ZMQ;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogHandler extends TransferHandler {
    /**
     * Copied into the DATE column unchanged.
     */
    public long date;
    /**
     * Kept as the string read from JSON and stored in DURATION as a string.
     */
    public String duration;
    /**
     * Built from the received code, while createSingleCallLog writes the enum's value field, not
     * the raw code.
     */
    public CallLogItem.CallLogType type;
    public String cachedName;
    public int numberPresentation;
    public int cachedNumberType;
    public String cachedNumberLabel;

    public JSONArray callLogsBatch;
    /**
     * True only for handlers made from a JSONArray; it selects the batch branch in
     * writeContentItem.
     */
    public boolean isHandlingArray = false;

    public CallLogHandler(CallLogItem callLogItem) {
        // The phone number serves as the display name, and the single-item write later reads it
        // back through getName as the NUMBER column.
        super(callLogItem.getId(), callLogItem.getNumber(), 0);
    }

    public CallLogHandler(JSONArray contentArray) {
        super(null, null, 0);
        this.isHandlingArray = true;
        this.callLogsBatch = contentArray;
    }

    public CallLogHandler(JSONObject objectData) throws JSONException {
        super(null, null, 0);
        // Every key below is read with a throwing getter, so a partial item fails construction
        // with JSONException.
        JSONObject details = objectData.getJSONObject("details");
        this.date = details.getLong("date");
        this.duration = details.getString("duration");
        // The code is one-based: code 1 picks values()[0] and code 2 picks values()[1]. A code of
        // 0 or above the constant count throws ArrayIndexOutOfBoundsException, which escapes the
        // constructor even though it is not a JSONException.
        this.type = CallLogItem.CallLogType.values()[details.getInt("type") - 1];
        this.cachedName = details.getString("cachedName");
        this.numberPresentation = details.getInt("numberPresentation");
        this.cachedNumberType = details.getInt("cachedNumberType");
        this.cachedNumberLabel = details.getString("cachedNumberLabel");

        this.setId(details.getString("id"));
        // Stored as the name; see the single-item branch of writeContentItem for where it is used.
        this.setName(details.getString("number"));
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.CallLog;
    }

    @Override
    public int getNumberOfChunks() {
        // Reports one chunk even though both socket flags below are false.
        return 1;
    }

    @Override
    public boolean shouldWriteToSocket() {
        return false;
    }

    @Override
    public boolean shouldReadFromSocket() {
        return false;
    }

    @Override
    public JSONObject getItemJsonObject() throws Exception {
        // A call-log item exposes no JSON of its own, so this call is treated as a caller error.
        throw new Exception(CallLogHandler.class.getSimpleName() + " should not use getItemJsonObject method");
    }

    @Override
    public String getFilePath() throws Exception {
        throw new Exception(CallLogHandler.class.getSimpleName() + " should not use getFilePath method");
    }

    @Override
    public FileInputStream getReadStream(String filePath) {
        return null;
    }

    @Override
    public boolean prepareFileOutputStream(String filePath) {
        return false;
    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream istream, long streamSize, int numberOfChunks, String serverAddress, ZMQ.Socket connectionType, EventCallback callback) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] bufferData) {
        return null;
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, long size, String hash) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context) {
        try {
            // Checked before parsing, so a missing grant returns MissingPermission and writes
            // nothing.
            if (!hasWritePermission(context)) {
                Logger.warn("[CallLogHandler] (writeContentItem) cannot write CallLogs due to lack of permission");
                return TransferableContentItemStatus.MissingPermission;
            }

            if (isHandlingArray) {
                List<ContentValues> insertValues = new ArrayList<>();
                // A null batch yields an empty list through the loop condition instead of an
                // exception.
                for (int logIndex = 0; callLogsBatch != null && logIndex < callLogsBatch.length(); logIndex++) {
                    // The per-entry try means a missing key or a bad type code skips only that
                    // entry, and the others still reach bulkInsert.
                    try {
                        JSONObject details = callLogsBatch.getJSONObject(logIndex).getJSONObject("details");
                        String number = details.getString("number");
                        String duration = details.getString("duration");
                        long date = details.getLong("date");
                        int type = details.getInt("type");
                        String cachedName = details.getString("cachedName");
                        int numberPresentation = details.getInt("numberPresentation");
                        int cachedNumberType = details.getInt("cachedNumberType");
                        String cachedNumberLabel = details.getString("cachedNumberLabel");

                        // The same one-based conversion as in the JSON constructor; an
                        // out-of-range code is caught by the catch just below.
                        ContentValues values = createSingleCallLog(number, date, duration, CallLogItem.CallLogType.values()[type - 1],
                                cachedName, numberPresentation, cachedNumberType, cachedNumberLabel);
                        insertValues.add(values);
                    } catch (Exception e) {
                        Logger.error("[CallLogHandler] (writeContentItem) failed to write 1 CallLog from batch: " + e);
                    }
                }

                ContentResolver cr = context.getContentResolver();
                int inserts = cr.bulkInsert(CallLog.Calls.CONTENT_URI, insertValues.toArray(new ContentValues[0]));
                // Only collected rows are counted, so skipped entries do not cause GeneralError.
                // With 10 entries of which 2 are malformed, 8 rows are collected, and a reported
                // count of 8 gives Ok.
                return inserts == insertValues.size() ? TransferableContentItemStatus.Ok :
                        TransferableContentItemStatus.GeneralError;
            } else {
                // create single entry
                ContentValues values = createSingleCallLog(getName(), date, duration, type,
                        cachedName, numberPresentation, cachedNumberType, cachedNumberLabel);
                ContentResolver cr = context.getContentResolver();
                // The returned Uri is ignored; only an exception turns this path into
                // GeneralError.
                cr.insert(CallLog.Calls.CONTENT_URI, values);
            }

        } catch (Exception e) {
            Logger.error("[CallLogHandler] (writeContentItem) failed to write CallLog: " + e);
            return TransferableContentItemStatus.GeneralError;
        }
        return TransferableContentItemStatus.Ok;
    }

    @Override
    public boolean hasWritePermission(Context context) {
        // Below API 23 the permission is granted at install time.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) ==
                        PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Static and always true, so batch support is known without an instance.
     */
    public static boolean canTransferBatches() {
        return true;
    }

    /**
     * Builds one Calls row; TYPE receives the enum's value field, and the other arguments map
     * one-to-one onto their columns.
     */
    private ContentValues createSingleCallLog(String number, long date, String duration, CallLogItem.CallLogType type,
        String cachedName, int numberPresentation, int cachedNumberType, String cachedNumberLabel) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type.value);
        values.put(CallLog.Calls.CACHED_NAME, cachedName);
        values.put(CallLog.Calls.NUMBER_PRESENTATION, numberPresentation);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, cachedNumberLabel);
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, cachedNumberType);
        return values;
    }
}
