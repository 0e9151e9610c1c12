package com.dortatix.framework.services.transfer;

/**
 * The ways two devices can be linked; the ordinal is the "type" of the link details JSON.
 */
public enum TransferLinkConnectionType {
    LAN,
    WiFiDirect,
    Bluetooth;

    /** The type with the given ordinal, or null for an unknown one. */
    public static TransferLinkConnectionType valueOf(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
    }
}
