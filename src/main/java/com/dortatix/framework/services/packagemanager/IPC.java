package com.dortatix.framework.services.packagemanager;

public class IPC {
  public static class protocol {
    public static class request {
      /**
       * These integer codes are the request identifiers that setServiceMethodsMap maps to method
       * names.
       */
      public static final Integer CHECK_FOR_UPDATES = 0;
      public static final Integer LIST_APPS = 1;
      public static final Integer INSTALL_APP = 2;
      public static final Integer GET_PACKAGE_INFO = 3;
      public static final Integer APPLY_CHANGES = 4;
      public static final Integer GET_DESCRIPTOR = 5;
      public static final Integer IS_ADMIN_ENABLED = 6;
      public static final Integer IS_DEVICE_SECURED = 7;
      public static final Integer DELETE_APP = 8;
      public static final Integer GET_PACKAGE_NAME = 9;
      public static final Integer IS_SYSTEM_APP = 10;
      public static final Integer FORCE_CLOSE_APP = 11;
      public static final Integer GET_RUNNING_SERVICES = 12;
      public static final Integer GET_APP_ICON = 13;
    }

    public static class MethodNames {
      public static final String checkServerUpdates = "checkServerUpdates";
      public static final String getInstalledApplications = "getInstalledApplications";
      public static final String installApp = "installApp";
      public static final String getPackageInfo = "getPackageInfo";
      public static final String applyChanges = "applyChanges";
      public static final String getDescriptor = "getDescriptor";
      public static final String isAdminEnabled = "isAdminEnabled";
      public static final String isDeviceSecured = "isDeviceSecured";
      public static final String deleteApp = "deleteApp";
      public static final String getPackageName = "getPackageName";
      public static final String isSystemApp = "isSystemApp";
      public static final String forceCloseApp = "forceCloseApp";
      public static final String getRunningServices = "getRunningServices";
      public static final String getAppIcon = "getAppIcon";
      public static final String getApplicationPath = "getApplicationPath";
    }

    public static class ParameterNames {
      public static final String appName = "appName";
      public static final String appPath = "appPath";
      public static final String applicationName = "applicationName";
      public static final String packageName = "packageName";
      public static final String updatePath = "updatePath";
      public static final String deleteList = "deleteList";
      public static final String packageDescriptor = "packageDescriptor";
    }
  }
}
