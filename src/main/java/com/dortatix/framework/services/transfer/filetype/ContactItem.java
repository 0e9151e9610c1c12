package com.dortatix.framework.services.transfer.filetype;

import java.util.Arrays;
import java.util.List;

/**
 * Names of the contact data types (phone, e-mail and address "data2" values) as they travel
 * between devices; the name of type t is TYPES[t].
 */
public class ContactItem {

    private static final List<String> TYPES = Arrays.asList("Custom", "Home", "Mobile", "Work",
            "Work Fax", "Home Fax", "Pager", "Other", "Callback", "Car", "Company Main", "ISDN",
            "Main", "Other Fax", "Radio", "Telex", "TTY TDD", "Work Mobile", "Work Pager",
            "Assistant", "MMS");

    /** The type of a name; an unknown name is "Other". */
    public static int StringToType(String type) {
        int index = TYPES.indexOf(type);
        return index >= 0 ? index : TYPES.indexOf("Other");
    }

    /** The name of a type; an unknown type is "Other". */
    public static String TypeToString(int type) {
        return type >= 0 && type < TYPES.size() ? TYPES.get(type) : "Other";
    }
}
