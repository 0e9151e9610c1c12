package com.dortatix.framework.services.storage;

public class IPC {
  public static class request {
    /**
     * These integer codes are the request identifiers that setServiceMethodsMap maps to method
     * names.
     */
    public static final Integer GET_STORAGE_CONTENT_LIST = 0;
    public static final Integer GET_LAST_USED_APPS_LIST = 1;
    public static final Integer OPEN_DEVICE_GALLERY = 2;
    public static final Integer OPEN_DEVICE_FILE_MANAGER = 3;
    public static final Integer IS_SDCARD_INSERTED = 4;
    public static final Integer OPEN_DEVICE_FILE_MANAGER_AUDIO = 5;
    public static final Integer GET_CACHE_SIZE = 6;
  }
}
