package de.melverel.xtransfer.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Telephony;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * sms.xml: one &lt;sms&gt; per message with its seven fields id, number, date, read, body (URL-encoded),
 * status and type (SmsRestoreTask reads it).
 */
public class SmsBackupTask extends BackupTask {
    public static final String[] FIELDS = {"id", "number", "date", "read", "body", "status", "type"};

    public SmsBackupTask() {
        super(3L, "sms.xml");
    }

    @Override
    public int write(ContentResolver resolver, OutputStream out) throws Exception {
        Cursor cursor = resolver.query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms._ID, Telephony.Sms.ADDRESS,
                Telephony.Sms.DATE, Telephony.Sms.READ, Telephony.Sms.BODY, Telephony.Sms.STATUS, Telephony.Sms.TYPE},
                null, null, Telephony.Sms.DATE);
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", true);
        xml.startTag(null, "smses");
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                xml.startTag(null, "sms");
                for (int i = 0; i < FIELDS.length; i++) {
                    String value = cursor.isNull(i) ? "" : cursor.getString(i);
                    xml.startTag(null, FIELDS[i]).text(i == 4 ? URLEncoder.encode(value, "UTF-8") : value).endTag(null, FIELDS[i]);
                }
                xml.endTag(null, "sms");
                count++;
            }
        } finally {
            cursor.close();
        }
        xml.endTag(null, "smses");
        xml.endDocument();
        return count;
    }
}
