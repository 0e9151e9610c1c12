package de.melverel.xtransfer.support;

/** One field of a backed-up SMS: its tag and text. */
public class SmsEntry {
    public final String key;
    public final String value;

    public SmsEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
