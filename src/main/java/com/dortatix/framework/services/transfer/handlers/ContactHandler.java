/*
 * Moves contacts between a JSON batch and the Android contacts provider, without using the chunked
 * socket stream. On the receiving side, writeContentItem checks WRITE_CONTACTS and passes each
 * batch entry's "details" object to addSingleContact. addSingleContact turns it into
 * ContentProviderOperation inserts, and writeContentItem applies them all in one applyBatch call.
 * On the sending side, AddContactsFields walks a JSON array and, for each "details" id, calls
 * AddContactFields. That method queries the provider and fills the same keys (name, nameEx,
 * number, numberType, email, emailType, address, addressType, note, website) that addSingleContact
 * later reads. The stream and socket overrides return false or null, and the item and file path
 * getters throw.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;
import com.dortatix.framework.services.transfer.filetype.ContactItem;

import app.common.util.log.Logger;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.zeromq.ZMQ;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactHandler extends TransferHandler
{
    /**
     * Array of contact entries, each expected to hold a "details" object; writeContentItem treats
     * null as an empty batch and still applies an empty operation list.
     */
    public JSONArray contactBatch = null;

    /**
     * Passes a null id, a null name and size 0 to TransferHandler, because all contact data comes
     * from the batch.
     */
    public ContactHandler(JSONArray batch)
    {
        super(null, null, 0);
        this.contactBatch = batch;
    }

    /**
     * Leaves contactBatch null, so writeContentItem on a handler built this way applies an empty
     * list and returns Ok.
     */
    public ContactHandler(JSONObject item)
    {
        super(null, null, 0);
    }

    @Override
    public boolean hasWritePermission(Context context) {
        // Below API 23 the permission is granted at install, so it is reported as held.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(
                    "android.permission.WRITE_CONTACTS"));

        } else {
            return true;
        }
    }

    @Override
    public boolean shouldWriteToSocket() {
        // Both socket directions return false, so this handler's data is written only by
        // writeContentItem from the batch given to the constructor.
        return false;
    }

    @Override
    public boolean shouldReadFromSocket() {
        return  false;
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.Contacts;
    }

    @Override
    public int getNumberOfChunks() {
        // A whole batch counts as a single chunk.
        return 1;
    }

    @Override
    public JSONObject getItemJsonObject() throws Exception {
        // Contacts have no single item object or file path, so reaching either of these getters is
        // treated as an error.
        throw new Exception(ContactHandler.class.getSimpleName() + " should not use getItemJsonObject method");
    }

    @Override
    public String getFilePath() throws Exception {
        throw new Exception(ContactHandler.class.getSimpleName() + " should not use getFilePath method");
    }

    /**
     * The stream and socket methods below are no-ops for contacts and return null or false.
     */
    @Override
    public FileInputStream getReadStream(String contentPath) {
        return null;
    }

    @Override
    public boolean prepareFileOutputStream(String contentPath) {
        return false;
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, long chunkNumber, String contentPath) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream stream, long chunkNumber, int _4_mb, String md5, ZMQ.Socket loadListener, EventCallback eventCallback) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] bytesRead) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context)
    {
        try
        {
            // The permission is checked before any JSON is parsed, so a device without it reports
            // MissingPermission even for a malformed batch.
            if (this.hasWritePermission(context) == false)
            {
                Logger.warn("[ContactHandler] (writeContentItem) cannot write Contact due to lack of permission");
                return TransferableContentItemStatus.MissingPermission;
            }
            ArrayList<ContentProviderOperation> list = new ArrayList<>();

            // Every contact's operations go into one list, which is applied with a single
            // applyBatch. A missing "details" key throws a JSONException here and the whole
            // batch reports GeneralError.
            for(int i = 0; contactBatch != null && i < contactBatch.length(); i++) {
                JSONObject contact = contactBatch.getJSONObject(i);
                JSONObject details = contact.getJSONObject("details");
                Logger.log("[ContactHandler] details:" + details.toString());
                addSingleContact(list, details);
            }
            // applyBatch runs the operations in list order, and each Data insert back-references
            // an index inside this same list, so the list must not be reordered or split before
            // this call.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, list);

            list.clear();
        }
        catch (Exception exception)
        {
            Logger.log("[ContactHandler] (writeContentItem) failed to write Contact: " + exception);
            // Any exception ends here, whether a JSONException from a malformed entry or a
            // provider failure in applyBatch. Because the list is applied only at the end, a parse
            // error means nothing from the batch is inserted.
            return TransferableContentItemStatus.GeneralError;
        }

        return TransferableContentItemStatus.Ok;
    }

    /**
     * Appends one contact's inserts to list: first a RawContacts row, then Data rows that point to
     * it. The keys number, numberType, email, emailType, website, note, address and addressType
     * throw JSONException when absent, while name and nameEx are optional. Example with a shared
     * list: the first contact's raw insert sits at index 0, and if that contact produced 6
     * operations, the second contact's raw insert sits at index 6.
     */
    public void addSingleContact(ArrayList<ContentProviderOperation> list, JSONObject contact) throws JSONException {
        String name = contact.optString("name");
        JSONObject nameExtire = contact.optJSONObject("nameEx");
        // Without nameEx these stay null, so the name row gets null given, middle, family and
        // prefix values, and the nickname row gets a null name.
        String firstName = null , middleName = null , lastName = null, prefix = null , nickName = null;
        if(nameExtire != null) {
            // With a default of "", a missing sub-key becomes an empty string, unlike the null
            // used when nameEx itself is absent.
            firstName = nameExtire.optString("first", "");
            middleName = nameExtire.optString("middle", "");
            lastName = nameExtire.optString("last", "");
            prefix = nameExtire.optString("title", "");
            nickName = nameExtire.optString("nickName", "");
        }

        // number and numberType are parallel arrays paired by position in the loop below.
        ArrayList<String> phoneNumbers = TransferHandlerUtils.convertJSONArrayToArrayList(contact.getJSONArray("number"));
        ArrayList<String> phoneNums_types = TransferHandlerUtils.convertJSONArrayToArrayList(contact.getJSONArray("numberType"));

        String a_name = null , a_type = null;

        // This is the index the raw contact insert will take. Each Data insert passes it to
        // withValueBackReference so the provider fills in the new raw contact id when the batch is
        // applied.
        int rawContactInsertIndex = list.size();
        // create RawContact
        list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withYieldAllowed(true)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, a_type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, a_name)
                .build());

        // insert name
        list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix)
                .build());

        // insert phone numbers
        int i = 0, k = 0;
        for (String phoneNumber : phoneNumbers) {
            String type = "Other";

            // Types pair with numbers by position. With 3 numbers and 1 type, the second and third
            // numbers fall back to "Other".
            if (i < phoneNums_types.size())
                type = phoneNums_types.get(i);
            // k holds the integer code for the type string and goes into Phone.TYPE; i only counts
            // numbers to index the type list.
            k = ContactItem.StringToType(type);
            i += 1;

            list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, k)
                    .build());
        }

        // nickname
        list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickName)
                .build());

        // insert emails
        ArrayList<String> emails = TransferHandlerUtils.convertJSONArrayToArrayList(contact.getJSONArray("email"));
        ArrayList<String> emails_types = TransferHandlerUtils.convertJSONArrayToArrayList(contact.getJSONArray("emailType"));
        // The roles swap here: k now indexes emailType, and i holds each email's type code.
        k = 0;
        for (String email: emails)
        {
            String elem = "Other";
            if (k < emails_types.size())
                elem = emails_types.get(k);

            i = ContactItem.StringToType(elem);
            k += 1;
            list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, i)
                    .build());
        }


        // websites are strings
        ArrayList<String> websites = TransferHandlerUtils.convertJSONArrayToArrayList(contact.getJSONArray("website"));
        // Websites and notes have no type list, so each string becomes one row unchanged.
        for (String site: websites)
        {
            list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, site)
                    .build());
        }

        // notes
        ArrayList<String> notes = TransferHandlerUtils.convertJSONArrayToArrayList(contact.getJSONArray("note"));
        for (String note: notes)
        {
            list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
                    .build());
        }

        // addresses are JSON objects
        ArrayList<JSONObject> addrs = TransferHandlerUtils.convertJSONArrayToJObjectArrayList(contact.getJSONArray("address"));
        ArrayList<String> addrs_types = TransferHandlerUtils.convertJSONArrayToArrayList(contact.getJSONArray("addressType"));
        // Address types use the same positional pairing and "Other" fallback as phones and emails.
        k = 0;
        String elem;
        for (JSONObject addr: addrs)
        {
            elem = "Other";
            // optString returns an empty string for a missing key, so a partial address still
            // produces a row.
            String street = addr.optString("street");
            String locality = addr.optString("city");
            String region = addr.optString("state");
            String postCode = addr.optString("postcode");
            String country = addr.optString("country");
            if (k < addrs_types.size())
                elem = addrs_types.get(k);

            i = ContactItem.StringToType(elem);
            k += 1;
            list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postCode)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, locality)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, i)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street)
                    .build());
        }
    }

    /**
     * Add contact fields to contact object.
     */
    public static void AddContactFields(Context context, String contactId, JSONObject contact) {

        // Fills contact from seven provider lookups keyed by contactId: phones, nickname,
        // structured name, postal addresses, emails, notes and websites, in that order. Each
        // section closes its own cursor. The phone, email, note and website sections catch and log
        // any exception, and the address section catches only JSONException, so a failure leaves
        // only that section's keys unset. An exception from the nickname or name query propagates
        // to the caller.
        JSONArray phones = new JSONArray(); JSONArray phone_types = new JSONArray();
        //PHONES===================
        Cursor cur = null;
        try {

            // Phone.NUMBER is the data1 column, and data2 holds the phone type code. TypeToString
            // turns that code into the string that addSingleContact later maps back with
            // StringToType.
            cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{"data1", "data2"}, "contact_id" + " = ?", new String[]{contactId}, null);


            while (cur != null && (cur.moveToNext())) {
                String phoneNo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int col2 = cur.getInt(cur.getColumnIndex("data2"));

                phones.put(phoneNo);
                phone_types.put(ContactItem.TypeToString(col2));
            }
            // Both keys are written after the loop, so with no phones they hold empty arrays; if
            // the query throws, neither key is set.
            contact.put("numberType", phone_types);
            contact.put("number", phones);
        } catch (Exception ex) {

            Logger.log("[ContactHandler] (AddContactFields) failed to get hasPhoneNumber " + ex);

        } finally {

            if (cur != null) {
                cur.close();
            }
        }

        //NICKNAME=================
        Cursor nicknamecursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Nickname.NAME},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + "= ?",
                new String[]{contactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE}, null);
        // If there are several nickname rows, the loop keeps the last one; if there are none, the
        // nickname stays empty.
        String nickName = "";
        while (nicknamecursor != null && nicknamecursor.moveToNext()) {
            nickName = nicknamecursor.getString(nicknamecursor.getColumnIndex("data1"));
        }
        if (nicknamecursor != null) {
            nicknamecursor.close();
        }

        //NAMES====================
        Cursor cName = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.PREFIX},
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);

        // Each StructuredName row overwrites name and nameEx, so the last row wins, and a column
        // index of -1 becomes an empty string. nameEx includes the nickname read above, which is
        // why the nickname query runs first.
        if (cName != null) {
            if (cName.moveToFirst()) {
                do {
                    int name_index = cName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                    String display_name = (name_index == -1) ? "" : cName.getString(name_index);
                    int givenid = cName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                    String firstName = (givenid == -1) ? "" : cName.getString(givenid);
                    int middleID = cName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                    String middleName = (middleID == -1) ? "" : cName.getString(middleID);
                    int familyID = cName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                    String lastName = (familyID == -1) ? "" : cName.getString(familyID);
                    int prefixID = cName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
                    String prefix = (prefixID == -1) ? "" : cName.getString(prefixID);

                    JSONObject nameExtra = new JSONObject();

                    try {
                        contact.put("name", display_name);
                        nameExtra.put("first", firstName);
                        nameExtra.put("middle", middleName);
                        nameExtra.put("last", lastName);
                        nameExtra.put("nickName", nickName);
                        nameExtra.put("title", prefix);

                        try {
                            contact.put("nameEx", nameExtra);
                        } catch (JSONException ex) {
                            Logger.log("[ContactHandler] (nameEx) Exception: " + ex);
                        }
                    } catch (JSONException e) {
                        Logger.log("[ContactHandler] (nameEx) Exception2: " + e);
                    }

                } while (cName.moveToNext());
            }
            cName.close();
        }

        //ADDRESSES================
        Uri uri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
        Cursor cursor = null;
        try {
            String city, state, street, country, postalCode;
            JSONArray addresses = new JSONArray();
            JSONArray address_types = new JSONArray();
            // A null projection returns every column, and each address field is then picked by its
            // StructuredPostal column name.
            cursor = context.getContentResolver().query(
                    uri, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?",
                    new String[]{contactId}, null);

            // This loop is required to add address info
            while (cursor != null && cursor.moveToNext()) {
                street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                state = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                postalCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                // data2 holds the postal type code, stored by position so that entry n of address
                // pairs with entry n of addressType.
                int col2 = cursor.getInt(cursor.getColumnIndex("data2"));

                JSONObject addr = new JSONObject();
                addr.put("street", street); addr.put("city", city);
                addr.put("state", state); addr.put("postcode", postalCode);
                addr.put("country", country); addresses.put(addr);
                address_types.put(ContactItem.TypeToString(col2));
            }
            contact.put("address", addresses); contact.put("addressType", address_types);
        } catch (JSONException e) {
            Logger.log("[ContactHandler] (postalCursor) Exception: " + e);
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        //EMAILS====================
        cur = null; JSONArray emails = new JSONArray(); JSONArray emails_types = new JSONArray();
        try {
            cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{"data1", "data2"}, "contact_id" + " = ?", new String[]{contactId}, null);

            while (cur != null && (cur.moveToNext())) {
                String emailAddress = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                int col2 = cur.getInt(cur.getColumnIndex("data2"));

                emails.put(emailAddress);
                emails_types.put(ContactItem.TypeToString(col2));
            }
            contact.put("email", emails); contact.put("emailType", emails_types);
        } catch (Exception ex) {
            Logger.log("[ContactHandler] (getEmails) failed to get  " + ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        //NOTES====================
        Cursor notescursor = null; JSONArray notes = new JSONArray();
        try {
            notescursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Note.NOTE},
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);

            while (notescursor != null && notescursor.moveToNext()) {
                String note = notescursor.getString(notescursor.getColumnIndex("data1"));
                notes.put(note);
            }
            contact.put("note", notes);
        } catch (Exception e) {
            Logger.log("[ContactHandler] (notes) failed to get  " + e);
        } finally {
            if (notescursor != null) {
                notescursor.close();
            }
        }

        //WEBSITES=================
        Cursor webcursor = null; JSONArray webs = new JSONArray();
        try {
            webcursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Website.URL},
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, null);

            while (webcursor != null && webcursor.moveToNext()) {
                String web = webcursor.getString(webcursor.getColumnIndex("data1"));
                webs.put(web);
            }
            contact.put("website", webs);
        } catch (Exception e) {
            Logger.log("[ContactHandler] (websites) failed to get  " + e);
        } finally {
            if (webcursor != null) {
                webcursor.close();
            }
        }
    }

    /**
     * Enriches each entry's "details" object in place using its "id". An entry missing details or
     * id is logged and skipped, and later entries are still processed.
     */
    public static void AddContactsFields(Context context, JSONArray data) {
        for (int i = 0; data != null && i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                JSONObject contact = item.getJSONObject("details");
                String id = contact.getString("id");
                AddContactFields(context, id, contact);
            } catch (JSONException ex) {
                Logger.log("[ContactHandler] (AddContactsFields) JSONException: " + ex);
            }
        }
    }

    /**
     * Reports that contacts are handled as whole batches rather than one item per handler.
     */
    public static boolean canTransferBatches() {
        return true;
    }
}
