package com.dortatix.framework.services.location;

public class IPC {
  public static class request {
    /**
     * These integer codes are the request identifiers that setServiceMethodsMap maps to method
     * names.
     */
    public static final Integer GET_LOCATION_STATE = 0;
    public static final Integer SET_LOCATION_STATE = 1;
    public static final Integer GET_GPS_LOCK_STATUS = 2;
    public static final Integer LISTEN_TO_LOCATION_STATE = 3;
    public static final Integer GET_LOCATION = 4;
  }
}
