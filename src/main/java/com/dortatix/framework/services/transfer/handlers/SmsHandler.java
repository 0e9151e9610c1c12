/*
 * Restores SMS messages received from another device into the Android SMS content provider. A
 * message arrives either as one JSON object, which a constructor copies into fields, or as a JSON
 * array of messages. writeContentItem checks that this app is the default SMS app, then turns each
 * message into ContentValues through createSingleSms. A single message goes in with insert and an
 * array goes in with bulkInsert. The file and socket methods inherited from TransferHandler report
 * that no streaming is used.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;
import com.dortatix.framework.services.transfer.filetype.SmsMessage;

import app.common.util.log.Logger;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.zeromq.ZMQ;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsHandler extends TransferHandler {

    public String body;
    public String date;
    public boolean isRead;
    public int messageType;
    public long dateSent;
    public String subject;
    public int personId;
    public int status;
    /**
     * Holds the raw array entries; it is read only when isHandlingArray is true.
     */
    public JSONArray smsBatch;
    /**
     * Chooses the branch in writeContentItem; only the JSONArray constructor sets it to true.
     */
    public boolean isHandlingArray = false;

    /**
     * Keeps only the message id and address, as the handler id and name, with size 0; body and the
     * other fields keep their Java defaults.
     */
    public SmsHandler(SmsMessage smsMessage) {
        super(smsMessage.getId(), smsMessage.getAddress(), 0);
    }

    /**
     * Static, so it hides TransferHandler.canTransferBatches instead of overriding it; the result
     * depends on the class named in the call, not on the instance.
     */
    public static boolean canTransferBatches() {
        return true;
    }

    /**
     * Expects every field under a details object. The getString and getInt style getters throw
     * JSONException for a missing or mistyped key, unlike the opt getters used for batches. The
     * address becomes the handler name, which writeContentItem passes on as the SMS address.
     */
    public SmsHandler(JSONObject smsJson) throws JSONException {
        super(null, null, 0);
        JSONObject jsonDetails = smsJson.getJSONObject("details");
        this.body = jsonDetails.getString("body");
        this.date = jsonDetails.getString("date");
        this.isRead = jsonDetails.getBoolean("isRead");
        this.messageType = jsonDetails.getInt("messageType");
        this.dateSent = jsonDetails.getLong("dateSent");
        this.subject = jsonDetails.getString("subject");
        this.personId = jsonDetails.getInt("personId");
        this.status = jsonDetails.getInt("status");
        this.setId(jsonDetails.getString("id"));
        this.setName(jsonDetails.getString("address"));
    }

    public SmsHandler(JSONArray jsonArray) {
        super(null, null, 0);
        isHandlingArray = true;
        this.smsBatch = jsonArray;
    }

    @Override
    public TransferableContentItemStatus writeContentItem(final Context context) {
        if (hasWritePermission(context)) {
            try {
                // Single message: a null row Uri from insert means the provider stored nothing.
                if (!isHandlingArray) {
                    ContentValues values = createSingleSms(this.getName(), body, isRead, date, messageType,
                            status, dateSent, personId, subject);
                    ContentResolver resolver = context.getContentResolver();
                    Uri uri = resolver.insert(Telephony.Sms.CONTENT_URI, values);
                    if (uri != null) {
                        return TransferableContentItemStatus.Ok;
                    } else {
                        return TransferableContentItemStatus.GeneralError;
                    }
                } else {
                    int insertedCounter = 0;
                    int smsCounter = 0;

                    // Insertion batches of 300 rows
                    int maxSmsInOneArray = 300;
                    ArrayList<ContentValues> smsTempArray = new ArrayList<>();

                    for (int i = 0; smsBatch != null && i < smsBatch.length(); i++) {
                        JSONObject smsJson = smsBatch.getJSONObject(i);

                        // getJSONObject still throws for a missing entry or details object, which
                        // the catch below turns into GeneralError.
                        JSONObject jsonDetails = smsJson.getJSONObject("details");
                        // The opt getters never throw on a missing key; they return an empty
                        // string, false or 0, so an incomplete entry is still inserted with those
                        // defaults.
                        String bodyPart = jsonDetails.optString("body");
                        String datePart = jsonDetails.optString("date");
                        boolean isRead = jsonDetails.optBoolean("isRead");
                        int messageType = jsonDetails.optInt("messageType");
                        String address = jsonDetails.optString("address");
                        String subject = jsonDetails.optString("subject");
                        int status = jsonDetails.optInt("status");
                        long dateSent = jsonDetails.optLong("dateSent");
                        int person = jsonDetails.optInt("personId");

                        ContentValues temp = createSingleSms(address, bodyPart,
                                isRead, datePart, messageType, status, dateSent, person, subject);
                        smsTempArray.add(temp);
                        smsCounter++;

                        // When smsCounter reaches maxSmsInOneArray, the pending list is flushed
                        // with bulkInsert and replaced by an empty list. bulkInsert returns the
                        // number of rows stored, which is added to insertedCounter.
                        if (smsCounter >= maxSmsInOneArray) {
                            ContentResolver resolver = context.getContentResolver();
                            insertedCounter += resolver.bulkInsert(Telephony.Sms.CONTENT_URI,
                                    smsTempArray.toArray(new ContentValues[0]));
                            smsTempArray = new ArrayList<>();
                        }
                    }

                    // Flushes whatever is still pending. With a null or empty batch, smsCounter
                    // stays 0, so the result is Ok only if bulkInsert reports 0 rows for the empty
                    // array.
                    ContentResolver resolver = context.getContentResolver();
                    insertedCounter += resolver.bulkInsert(Telephony.Sms.CONTENT_URI,
                            smsTempArray.toArray(new ContentValues[0]));

                    // Ok only when the provider stored exactly as many rows as were built; a
                    // shortfall falls through to GeneralError. For example, 5 built and 4 stored
                    // gives GeneralError.
                    if (insertedCounter == smsCounter) {
                        return TransferableContentItemStatus.Ok;
                    }
                }
            } catch (Exception e) {
                Logger.log("[SmsHandler] (writeContentItem) failed to write Sms: " + e);
            }
        } else {
            Logger.log("[SmsHandler] (writeContentItem) we are not the current sms app");
        }
        // Reached when this app is not the default SMS app, when an exception was caught, or when
        // the batch counts differ.
        return TransferableContentItemStatus.GeneralError;
    }

    /**
     * DATE is stored as the string received, DATE_SENT as a long and PERSON as an int.
     */
    private ContentValues createSingleSms(String number, String body, boolean isRead,
                                          String dateString, int messageType, int status, long dateSend, int personId, String subject) {
        // Builds one row keyed by Telephony.Sms column names; the caller's first argument goes to
        // ADDRESS.
        ContentValues temp = new ContentValues();

        temp.put(Telephony.Sms.ADDRESS, number);
        temp.put(Telephony.Sms.BODY, body);
        temp.put(Telephony.Sms.READ, isRead);
        temp.put(Telephony.Sms.DATE, dateString);
        temp.put(Telephony.Sms.TYPE, messageType);
        temp.put(Telephony.Sms.STATUS, status);
        temp.put(Telephony.Sms.SUBJECT, subject);
        temp.put(Telephony.Sms.DATE_SENT, dateSend);
        temp.put(Telephony.Sms.PERSON, personId);

        return temp;
    }

    @Override
    public int getNumberOfChunks() {
        // The whole message, or the whole batch, is written at once by writeContentItem, so it
        // always counts as one chunk whatever its size.
        return 1;
    }

    @Override
    public String getFilePath() throws Exception {
        // SMS items have no backing file, so asking for a path throws.
        throw new Exception(SmsHandler.class.getSimpleName() + " should not use getFilePath method");
    }

    @Override
    public boolean shouldReadFromSocket() {
        // Neither direction uses the socket; the chunk methods below return false, null or
        // NotSupported.
        return false;
    }

    @Override
    public boolean shouldWriteToSocket() {
        return false;
    }

    @Override
    public FileInputStream getReadStream(String filePath) {
        return null;
    }

    @Override
    public JSONObject getItemJsonObject() throws Exception {
        throw new Exception(SmsHandler.class.getSimpleName() + " should not use getItemJsonObject method");
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.Sms;
    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream inputStream,
                                                             long fileSize,
                                                             int chunkIndex,
                                                             String id,
                                                             ZMQ.Socket sender,
                                                             EventCallback eventCallback) {
        return TransferableContentItemStatus.NotSupported;
    }


    @Override
    public boolean prepareFileOutputStream(String filePath) {
        return false;
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, long fileSize, String filePath) {
        return TransferableContentItemStatus.NotSupported;
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] chunks) {
        return TransferableContentItemStatus.NotSupported;
    }

    // Only the default SMS app may write to the SMS content provider
    @Override
    public boolean hasWritePermission(Context context) {
        // getDefaultSmsPackage can return null when no default app is set; equalsIgnoreCase(null)
        // then returns false.
        return context.getPackageName().equalsIgnoreCase(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Only the body, date, read flag and type have accessors; the other fields are public and are
     * read directly by writeContentItem.
     */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
