package com.dortatix.framework.services.pairing;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer REGISTER_LISTENER = 0;
      public static final Integer CONNECT = 1;
      public static final Integer GET_CONNECTION_STATUS = 2;
    }
  }
}
