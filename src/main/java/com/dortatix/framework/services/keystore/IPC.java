package com.dortatix.framework.services.keystore;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer GET_KEYS_FOR_SERVICES = 0;
    }
  }
}
