package com.dortatix.framework.services.diagnostics;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer RUN_DIAGNOSTICS_LIBRARY_TESTS = 0;
      public static final Integer REGISTER_DIAGNOSTICS_LIBRARY_TESTS_HANDLER = 1;
    }
  }
}
