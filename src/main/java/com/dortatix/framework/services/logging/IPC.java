package com.dortatix.framework.services.logging;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer WRITE_EVENTS = 0;
    }
  }
}
