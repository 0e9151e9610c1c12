package com.dortatix.framework.services.transfer;

/**
 * The outcome of one transferred item. The ordinal travels as one digit in the feedback header and
 * as "status"/"transferStatus" to the page, so the order is fixed: GeneralError is 1.
 */
public enum TransferableContentItemStatus {
    Ok,
    GeneralError,
    MissingPermission,
    NotSupported
}
