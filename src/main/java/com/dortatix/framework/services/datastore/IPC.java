package com.dortatix.framework.services.datastore;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer GetDBKeyValue = 0;
      public static final Integer SetDBKeyValue = 1;
    }
  }
}
