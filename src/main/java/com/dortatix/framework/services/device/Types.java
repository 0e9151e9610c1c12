package com.dortatix.framework.services.device;

public class Types {
    /** Sent to the page as its ordinal. */
    public enum ErrorCode {
        success,
        generalError,
        notSupported,
        continueOnDevice
    }
}
