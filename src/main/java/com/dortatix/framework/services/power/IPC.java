package com.dortatix.framework.services.power;

public class IPC {
  public static class request {
    /**
     * These integer codes are the request identifiers that setServiceMethodsMap maps to method
     * names.
     */
    public static final Integer GET_CHARGING_STATE = 0;
    public static final Integer IS_POWER_SAVE_MODE_ENABLED = 1;
    public static final Integer LISTEN_TO_POWER_SAVE_MODE_STATE = 2;
    public static final Integer SET_BATTERY_SAVE_MODE_STATE = 3;
  }
}
