package com.dortatix.framework.services.transfer.filetype;

/** A calendar event as it is listed: its id and title. */
public class CalendarItem {

    private final String id;
    private final String name;

    public CalendarItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
