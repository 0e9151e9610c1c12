/*
 * Writes received calendar events into the CalendarContract events table. A handler is built in
 * one of three ways. From a local CalendarItem it carries only the id and name. From a single JSON
 * item, its "details" are parsed into the public fields. From a JSONArray batch, it keeps the
 * array and parses each element only inside writeContentItem. No bytes cross the socket.
 * writeContentItem checks WRITE_CALENDAR, then either bulk-inserts the batch or inserts one row,
 * and each row is built by createSingleCalendar with calendar id "1".
 */
package com.dortatix.framework.services.transfer.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.CalendarContract;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;
import com.dortatix.framework.services.transfer.filetype.CalendarItem;

import app.common.util.log.Logger;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.zeromq.ZMQ;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarHandler extends TransferHandler {
    // JSON object properties
    public String title;
    public String description;
    public String accountName;
    public String accountType;
    /**
     * Start and end are copied straight into DTSTART and DTEND; a missing key leaves 0.
     */
    public long dateStart = 0;
    public long dateEnd = 0;
    /**
     * Stored as given in ALL_DAY, so a sender should use 0 or 1; absent means 0.
     */
    public int isAllDay = 0;
    public int availability = 0;
    public String duration;
    public String organizer;
    public String eventLocation;
    public String eventTimezone;
    public String eventEndTimezone;
    /**
     * Both guest flags go unchanged into the matching Events columns, defaulting to 0.
     */
    public int guestsCanModify = 0;
    public int guestsCanSeeGuests = 0;
    /**
     * Rule and date strings are passed through to RRULE and RDATE without parsing; absent keys
     * give empty strings.
     */
    public String recurrenceRule;
    public String recurrenceDate;

    // JSON array properties
    public JSONArray calendarsBatch;
    /**
     * Chooses the branch in writeContentItem; only the JSONArray constructor sets it to true.
     */
    public boolean isHandlingArray = false;

    public CalendarHandler(CalendarItem calendarItem) {
        // Only the id and name are taken; the item has no byte size, so size is 0.
        super(calendarItem.getId(), calendarItem.getName(), 0);
    }

    public CalendarHandler(JSONArray contentArray) {
        super(null, null, 0);
        this.isHandlingArray = true;
        // The array is kept unparsed, so a malformed element is only detected when
        // writeContentItem walks the batch.
        this.calendarsBatch = contentArray;
    }

    public CalendarHandler(JSONObject objectData) throws JSONException {
        super(null, null, 0);
        // Only "details" is mandatory and throws when absent; every other key falls back to an
        // empty string or 0.
        JSONObject details = objectData.getJSONObject("details");
        this.title = details.optString("title", "");
        this.description = details.optString("description", "");
        this.accountType = details.optString("accountType", "");
        this.accountName = details.optString("accountName", "");
        this.dateStart = details.optLong("dateStart", 0l);
        this.dateEnd = details.optLong("dateEnd", 0l);
        this.isAllDay = details.optInt("isAllDay", 0);
        this.availability = details.optInt("availability", 0);
        this.duration = details.optString("duration", "");
        this.organizer = details.optString("organizer", "");
        this.eventLocation = details.optString("eventLocation", "");
        this.eventTimezone = details.optString("eventTimezone", "");
        this.eventEndTimezone = details.optString("eventEndTimezone", "");
        this.guestsCanModify = details.optInt("guestsCanModify", 0);
        this.guestsCanSeeGuests = details.optInt("guestsCanSeeGuests", 0);
        this.recurrenceRule = details.optString("recurrenceRule", "");
        this.recurrenceDate = details.optString("recurrenceDate", "");

        this.setId(details.optString("id", ""));
        // The display name mirrors the title, so an event without a title gets an empty name.
        this.setName(this.title);
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.Calendar;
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
        // A calendar item exposes no JSON of its own, so this call is treated as a caller error.
        throw new Exception(CalendarHandler.class.getSimpleName() + " should not use getItemJsonObject method");
    }

    @Override
    public String getFilePath() throws Exception {
        throw new Exception(CalendarHandler.class.getSimpleName() + " should not use getFilePath method");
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
            // The permission is checked before any parsing, so a missing grant returns
            // MissingPermission without touching the batch or the provider.
            if (!hasWritePermission(context)) {
                Logger.warn("[CalendarHandler] (writeContentItem) cannot write Calendar due to lack of permission");
                return TransferableContentItemStatus.MissingPermission;
            }

            if (isHandlingArray) {
                List<ContentValues> valuesList = new ArrayList<>();
                // The null test in the loop condition turns a null batch into an empty row list
                // instead of an exception.
                for (int eventsIndex = 0; calendarsBatch != null && eventsIndex < calendarsBatch.length(); eventsIndex++) {
                    // getJSONObject throws on an element without "details", which jumps to the
                    // outer catch before bulkInsert runs, so one bad element means no row of the
                    // batch is written and the result is GeneralError.
                    JSONObject details = calendarsBatch.getJSONObject(eventsIndex).getJSONObject("details");
                    String title = details.optString("title", "");
                    String description = details.optString("description", "");
                    long dateStart = details.optLong("dateStart", 0l);
                    long dateEnd = details.optLong("dateEnd", 0l);
                    int allDay = details.optInt("isAllDay", 0);
                    int availability = details.optInt("availability", 0);
                    String duration = details.optString("duration", "");
                    String organizer = details.optString("organizer", "");
                    String eventLocation = details.optString("eventLocation", "");
                    String eventTimezone = details.optString("eventTimezone", "");
                    String eventEndTimezone = details.optString("eventEndTimezone", "");
                    int guestsCanModify = details.optInt("guestsCanModify", 0);
                    int guestsCanSeeGuests = details.optInt("guestsCanSeeGuests", 0);
                    String recurrenceRule = details.optString("recurrenceRule", "");
                    String recurrenceDate = details.optString("recurrenceDate", "");

                    details.optString("id", "1");
                    // calendar id, account name and account type are fixed values
                    String calendarId = "1";
                    String accountName = "accountName";
                    String accountType = "accountType";
                    // Every row in the batch gets the same calendar id and placeholder account
                    // strings, whatever the sender supplied.
                    ContentValues values = createSingleCalendar(title, description, accountName, accountType,
                           dateStart, dateEnd, calendarId, allDay, availability,
                           duration, eventLocation, eventTimezone, eventEndTimezone, guestsCanModify, guestsCanSeeGuests,
                           organizer, recurrenceRule, recurrenceDate);
                    valuesList.add(values);
                }
                ContentResolver cr = context.getContentResolver();
                // All rows go to the provider in one call. Success needs the reported count to
                // equal the list size: with 5 events and a reported count of 4 the result is
                // GeneralError, though the rows that were inserted stay.
                int insertedRows = cr.bulkInsert(CalendarContract.Events.CONTENT_URI, valuesList.toArray(new ContentValues[0]));
                return insertedRows == valuesList.size() ? TransferableContentItemStatus.Ok : TransferableContentItemStatus.GeneralError;

            } else {
                // The single-item path uses the same fixed calendar id and account values as the
                // batch path.
                String calendarId = "1";
                String accountName = "accountName";
                String accountType = "accountType";
                // create single entry
                ContentValues values = createSingleCalendar(title, description, accountName, accountType,
                        dateStart, dateEnd, calendarId, isAllDay, availability,
                    duration, eventLocation, eventTimezone, eventEndTimezone, guestsCanModify, guestsCanSeeGuests,
                        organizer, recurrenceRule, recurrenceDate);
                ContentResolver cr = context.getContentResolver();
                // The Uri returned by insert is not examined, so this path ends in Ok unless an
                // exception is thrown.
                cr.insert(CalendarContract.Events.CONTENT_URI, values);
            }

        } catch (Exception e) {
            // Any exception here, from JSON parsing or from the provider, becomes GeneralError
            // after logging.
            Logger.error("[CalendarHandler] (writeContentItem) failed to write Calendar: " + e);
            return TransferableContentItemStatus.GeneralError;
        }
        return TransferableContentItemStatus.Ok;
    }

    @Override
    public boolean hasWritePermission(Context context) {
        // Below API 23 the permission is granted at install time.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Static and always true, so it needs no instance to report batch support.
     */
    public static boolean canTransferBatches() {
        return true;
    }

    /**
     * Builds one Events row from the arguments. EVENT_TIMEZONE is not taken from any argument but
     * from the device's default zone, so a device set to Europe/Berlin stores that ID on every
     * event it writes.
     */
    private ContentValues createSingleCalendar(String title, String description, String accountName, String accountType,
                                long dateStart, long dateEnd, String calendarId, int allDay, int availability,
                                String duration, String eventLocation, String eventTimezone, String eventEndTimezone, int guestsCanModify, int guestsCanSeeGuests,
                                String organizer, String recurrenceRule, String recurrenceDate) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, dateStart);
        values.put(CalendarContract.Events.DTEND, dateEnd);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        // The id arrives as the string "1" and is put into the CALENDAR_ID column as a string.
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.ALL_DAY, allDay);
        values.put(CalendarContract.Events.AVAILABILITY, availability);
        values.put(CalendarContract.Events.DURATION, duration);
        values.put(CalendarContract.Events.EVENT_LOCATION, eventLocation);
        values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, guestsCanModify);
        values.put(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, guestsCanSeeGuests);
        values.put(CalendarContract.Events.ORGANIZER, organizer);
        values.put(CalendarContract.Events.RRULE, recurrenceRule);
        values.put(CalendarContract.Events.RDATE, recurrenceDate);
        return values;
    }

}
