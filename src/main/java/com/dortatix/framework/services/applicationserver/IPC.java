package com.dortatix.framework.services.applicationserver;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer GET_BASE_PATH = 0;
    }
  }
}
