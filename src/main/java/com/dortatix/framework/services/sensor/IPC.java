package com.dortatix.framework.services.sensor;

public class IPC {
  public static class request {
    /**
     * These integer codes are the request identifiers that setServiceMethodsMap maps to method
     * names.
     */
    public static final Integer IS_PEN_EXISTS = 0;
    public static final Integer IS_FINGERPRINT_WORKING = 1;
    public static final Integer GET_BAROMETER_DATA = 2;
    public static final Integer GET_PROXIMITY_DATA = 3;
    public static final Integer GET_LIGHT_DATA = 4;
    public static final Integer GET_MAGNETOMETER_DATA = 5;
    public static final Integer GET_HEART_RATE_DATA = 6;
    public static final Integer GET_ACCELEROMETER_DATA = 7;
    public static final Integer GET_GYROSCOPE_DATA = 8;
  }
}
