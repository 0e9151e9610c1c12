package com.dortatix.framework.services.device;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * The page's command numbers; setServiceMethodsMap maps each to a method of Device.
       */
      public static class info {
        public static final Integer GET = 0;
      }

      public static class settings {
        public static final Integer GET = 1;
        public static final Integer SET = 2;
      }

      public static class control {
        public static final Integer EXECUTE = 3;
      }

      public static final Integer GET_HANDLE = 4;
    }
  }
}
