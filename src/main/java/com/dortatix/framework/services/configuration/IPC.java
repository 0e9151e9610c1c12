package com.dortatix.framework.services.configuration;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer GET_VALUE = 0;
      public static final Integer SET_VALUE = 1;
      public static final Integer SYNC = 2;
      public static final Integer GET_STORE = 3;
    }
  }
}
