package de.melverel.xtransfer.support;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads an SMS backup (SmsBackupTask): every child element of each element named tag, in order,
 * as one entry.
 */
public class SmsBackupParser {
    public ArrayList<SmsEntry> parse(InputStream in, String tag) throws XmlPullParserException, IOException {
        ArrayList<SmsEntry> entries = new ArrayList<SmsEntry>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        boolean inside = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals(tag)) {
                    inside = true;
                } else if (inside) {
                    entries.add(new SmsEntry(parser.getName(), parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals(tag)) {
                inside = false;
            }
        }
        return entries;
    }
}
