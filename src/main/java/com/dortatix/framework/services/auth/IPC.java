/*
 * Integer request codes 0 to 3 and method-name strings that Auth.setServiceMethodsMap pairs to
 * route each request to a method.
 */
package com.dortatix.framework.services.auth;

public class IPC {
  public static class protocol{
    public static class request {
      public static final Integer SET_AUTH_TOKEN = 0;
      public static final Integer CLEAR_AUTH_TOKEN = 1;
      public static final Integer GET_AUTH_TOKEN = 2;

      public static final Integer LOGOUT = 3;
    }
  }

  public static class MethodNames {
    public static String getAuthToken = "getAuthToken";
    public static String unsupportedMethod = "unsupportedMethod";
  }
}
