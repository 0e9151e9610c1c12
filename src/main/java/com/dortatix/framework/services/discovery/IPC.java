package com.dortatix.framework.services.discovery;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer SET_DISCOVERABLE = 0;
      public static final Integer GET_SUPPORTED_DISCOVERY_METHODS = 1;
      public static final Integer DISCOVER = 2;
      public static final Integer GET_SERVICE_MANIFEST = 3;
    }
  }
}
