package com.dortatix.framework.services.host;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer GET_FRAMEWORK_INFO = 0;
      public static final Integer GET_IDENTIFIERS = 1;
      public static final Integer GET_LOCALE = 2;
      public static final Integer GET_WRITE_TO_SYSTEM_LOG = 3;
    }
  }
}
