package com.dortatix.framework.services.transfer.filetype;

/** A text message as it is listed: its id and address. */
public class SmsMessage {

    private final String id;
    private final String address;

    public SmsMessage(String id, String address) {
        this.id = id;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }
}
