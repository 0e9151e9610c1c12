package com.dortatix.framework.services.audio;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer PLAY_TONE_EARPIECE = 0;
      public static final Integer GET_DEVICE_VOLUME_BY_LEVEL = 1;
      public static final Integer GET_DEVICE_VOLUME_BY_PERCENT = 2;
      public static final Integer SET_DEVICE_VOLUME_BY_LEVEL = 3;
      public static final Integer SET_DEVICE_VOLUME_BY_PERCENT = 4;
      public static final Integer PLAY_TONE_LOUDSPEAKER = 5;
      public static final Integer IS_HEADPHONES_CONNECTED = 6;
      public static final Integer LISTEN_TO_HEADPHONE_STATE = 7;
      public static final Integer GET_MICROPHONE_LOCATION = 8;
    }
  }
}
