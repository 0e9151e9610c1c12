package com.dortatix.framework.services.display;

public class IPC {
  public static class request {
    /**
     * These integer codes are the request identifiers that setServiceMethodsMap maps to method
     * names.
     */
    public static final Integer RESET_LIVE_WALLPAPER = 0;
    public static final Integer IS_LIVE_WALLPAPER_EXISTS = 1;
    public static final Integer SET_TOUCH_FEEDBACK_STATE = 2;
    public static final Integer IS_TOUCH_FEEDBACK_ENABLED = 3;
    public static final Integer SET_AUTO_BRIGHTNESS_STATE = 4;
    public static final Integer GET_AUTO_BRIGHTNESS_STATE = 5;
    public static final Integer SET_SCREEN_TIMEOUT = 6;
    public static final Integer GET_SCREEN_TIMEOUT = 7;
    public static final Integer SET_BRIGHTNESS_LEVEL = 8;
    public static final Integer GET_BRIGHTNESS_LEVEL = 9;
    public static final Integer GET_DISPLAY_CUTOUT_HEIGHT = 10;
    public static final Integer LISTEN_TO_TOUCH_FEEDBACK_STATE = 11;
    public static final Integer LISTEN_TO_AUTO_BRIGHTNESS_STATE = 12;
    public static final Integer LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE = 13;
    public static final Integer LISTEN_TO_SCREEN_TIMEOUT_CHANGE = 14;
    public static final Integer LISTEN_TO_WALLPAPER_CHANGE = 15;
    public static final Integer REGISTER_FULLSCREEN_BACKGROUND_HANDLER = 16;
    public static final Integer CHANGE_FULLSCREEN_BACKGROUND_STATE = 17;
  }
}
