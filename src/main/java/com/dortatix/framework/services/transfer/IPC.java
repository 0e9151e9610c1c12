/*
 * Groups constants for the transfer service into three static nested classes with no behaviour:
 * numeric request codes, method-name strings and JSON key strings. The values themselves are what
 * a counterpart must match, so changing one changes what is sent or expected.
 */
package com.dortatix.framework.services.transfer;

public class IPC
{
    /**
     * Codes run from 0 to 11 with no gaps or duplicates; as boxed Integer constants they should be
     * compared with equals() or after unboxing, since == between two Integer objects tests
     * identity.
     */
    public static class request
    {
        public static final Integer TRANSFER = 0;
        public static final Integer GET_SUPPORTED_CONTENT_TYPES = 1;

        public static final Integer LIST_ITEMS = 2;
        public static final Integer GET_LINK_DETAILS = 3;
        public static final Integer WRITE_ITEMS = 4;
        public static final Integer LINK_DEVICE = 5;
        public static final Integer OPEN_TRANSFER_LINK_SERVER = 6;
        public static final Integer LISTEN_TO_CONTENT_WRITE = 7;
        public static final Integer GET_SUPPORTED_LINK_CONNECTION_TYPES = 8;
        public static final Integer GET_QUANTITY_AND_SIZE = 9;
        public static final Integer REQUEST_DEFAULT_SMS_APP = 10;
        public static final Integer IS_DEFAULT_SMS_APP_ENABLED = 11;
    }

    /**
     * Each value equals its field name. There are eight names against twelve request codes, and
     * TRANSFER, WRITE_ITEMS, LISTEN_TO_CONTENT_WRITE and GET_SUPPORTED_LINK_CONNECTION_TYPES have
     * none; nothing in code ties a code to its name, so adding one does not add the other.
     */
    public static class MethodNames
    {
        public static final String openTransferLinkServer = "openTransferLinkServer";
        public static final String linkDevice = "linkDevice";
        public static final String getLinkDetails = "getLinkDetails";
        public static final String listItems = "listItems";
        public static final String getSupportedContentTypes = "getSupportedContentTypes";
        public static final String getQuantityAndSize = "getQuantityAndSize";
        public static final String requestDefaultSmsApp = "requestDefaultSmsApp";
        public static final String isDefaultSmsAppEnabled = "isDefaultSmsAppEnabled";
    }

    /**
     * JSON keys grouped by content kind, each string equal to its field name. ContentItemEvent
     * writes "type", "status" and "details", and TransferLinkDetails writes "type", "details" and
     * "address", as their own literals, so editing a value here leaves those classes unchanged.
     */
    public static class ParameterNames
    {
        public static final String id = "id";
        public static final String type = "type";

        // Transfer Link.
        public static final String contentTypes = "contentTypes";
        /**
         * Read together with contentTypes and availability when a transfer link is set up;
         * linkDetails names the nested object in that payload.
         */
        public static final String preferredConnectionTypes = "preferredConnectionTypes";
        public static final String availability = "availability";
        public static final String linkDetails = "linkDetails";

        // Content.
        public static final String status = "status";
        public static final String values = "values";
        public static final String totalSize = "totalSize";
        public static final String lockScreen = "lockScreen";
        public static final String wallpaper = "wallpaper";
        public static final String wallpaperBase64 = "wallpaperBase64";

        // Contact.
        public static final String name = "name";
        public static final String label = "label";
        public static final String group = "group";
        public static final String note = "note";
        public static final String nameEx = "nameEx";

        // Phone.
        public static final String number = "number";
        public static final String numberType = "numberType";

        // Email.
        public static final String email = "email";
        public static final String emailType = "emailType";

        // Address.
        public static final String address = "address";
        public static final String addressType = "addressType";

        public static final String isSystemApp = "isSystemApp";
        public static final String iconBase64 = "iconBase64";
        /**
         * Shared by more than one content kind, so a rename here affects every payload that uses
         * the key.
         */
        public static final String size = "size";
        public static final String packageId = "packageId";
        public static final String contentAvailable = "contentAvailable";

        // Event.
        public static final String dateStart = "dateStart";
        public static final String dateEnd = "dateEnd";
        public static final String recurrenceRule = "recurrenceRule";
        public static final String recurrenceDate = "recurrenceDate";
        public static final String duration = "duration";
        public static final String isAllDay = "isAllDay";
        public static final String eventTimezone = "eventTimezone";
        public static final String eventEndTimezone = "eventEndTimezone";
        public static final String description = "description";
        public static final String accountName = "accountName";
        public static final String accountType = "accountType";
        public static final String guestsCanModify = "guestsCanModify";
        public static final String guestsCanSeeGuests = "guestsCanSeeGuests";
        public static final String organizer = "organizer";
        public static final String eventLocation = "eventLocation";

        // Call log.
        public static final String cachedName = "cachedName";
        public static final String cachedNumberType = "cachedNumberType";
        public static final String cachedNumberLabel = "cachedNumberLabel";
        public static final String numberPresentation = "numberPresentation";
        public static final String personId = "personId";
        public static final String date = "date";

        // SMS.
        public static final String subject = "subject";
        public static final String body = "body";
        public static final String messageType = "messageType";
        public static final String dateSent = "dateSent";

        // MMS.
        public static final String isRead = "isRead";
        public static final String mimeType = "mimeType";

        /**
         * details, data and quantity are generic keys not tied to one content kind above.
         */
        public static final String details = "details";
        public static final String path = "path";
        public static final String data = "data";
        public static final String title = "title";
        public static final String quantity = "quantity";

        public static final String sendEventForXValues = "sendEventForXValues";

        public static final String website = "website";
    }
}
