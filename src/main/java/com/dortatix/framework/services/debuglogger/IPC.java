package com.dortatix.framework.services.debuglogger;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer LOG = 0;
      public static final Integer ERROR = 1;
      public static final Integer WARNING = 2;
      public static final Integer DEBUG = 3;
      public static final Integer INFO = 4;
      public static final Integer SEND_LOGS = 5;
    }
  }
}
