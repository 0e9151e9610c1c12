/*
 * Gets an access token through two GraphQL POSTs and caches it in AuthMemory. The first is an
 * authorize call carrying a hex digest of a challenge built from the framework id, a UTC timestamp
 * and a random value. The second is a token call that sends that same random value as the code
 * verifier. getAuthToken rejects while a fetch or refresh holds the lock; otherwise
 * internalGetAuthToken returns the cached token or starts a fetch. A scheduler created in
 * internalServiceInitialize clears and refetches the token near expiry. The same setup registers a
 * monitor listener that watches for Keystore reaching STARTED and resolves keystoreInitialization.
 */
package com.dortatix.framework.services.auth;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.helpers.utils.HttpUtils;
import com.dortatix.framework.services.host.Host;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth extends Service {
  public final String SERVICE_STORE_NAME = "services_auth";

  // Service lock resource
  public boolean isResourceLocked = false;

  /**
   * Resolved with null by the monitor listener registered in internalServiceInitialize when a
   * Keystore STARTED status is seen.
   */
  public Promise keystoreInitialization = new Promise();


  // connection timeout
  public final int mDefaultHttpConnectionTimeout = 10 * 1000; // 10 Seconds

  public long mTimerInterval = 3600;
  public String SERVICE_AUTHENTICATION_URL = "https://api-v5.authservice.example/integration/auth/graphql";
  /**
   * Static, so it is shared by every Auth instance; only the first internalServiceInitialize
   * creates it and schedules its refresh task.
   */
  public static ScheduledExecutorService refreshTokenTimer;
  /**
   * Seconds: a refresh starts once the token has 600 seconds (10 minutes) or less left.
   */
  public long TIME_LAPSE = 60 * 10;
  /**
   * Milliseconds: used as both the first delay and the period, so the expiry check runs every 30
   * seconds.
   */
  public long REFRESH_DELAY = 30 * 1000;
  /**
   * Set by refreshToken until its fetch settles; while true, getAuthToken rejects and timer ticks
   * return early.
   */
  public boolean refeshInProgess = false;

  public Runnable refreshTask = null;
  /**
   * Refresh attempts since the last success; success resets it to 0, and refreshToken stops once
   * it reaches 5.
   */
  public int mRefreshAttempts = 0;

  public Auth() {}

  /**
   * Writes two hex digits per byte, then lowercases them, so {0x0A, 0xFF} becomes "0aff", 8 random
   * bytes give 16 characters and a 32-byte digest gives 64.
   */
  final String byteArrayToHex(byte[] a) {
     StringBuilder sb = new StringBuilder(a.length);
     for(byte b: a)
     sb.append(String.format("%02X", b));
     return sb.toString().toLowerCase();
  }

  /**
   * Builds the {"token", "expiry"} object that every successful path resolves with; any failure
   * surfaces as an Error, not a promise rejection.
   */
  final JSONObject getObject(AuthMemory authMemory) {
    try {
      JSONObject authObject = new JSONObject();
      authObject.put("token", authMemory.getToken());
      authObject.put("expiry", authMemory.getExiry());
      return authObject;
    } catch (Exception e) {
      throw new Error("Cannot parse authMemory");
    }
  }

   /**
    * Each tick returns when nothing is cached, so the timer never makes the first fetch; only a
    * caller of getAuthToken does. Example: with expiry 1000 s away, 1000 > 600 and nothing
    * happens; at 500 s away a refresh starts.
    */
   private Runnable getTokenRefreshTask() {
    return new Runnable() {
      @Override
      public void run() {
        AuthMemory authStorage = AuthMemory.getInstance();
        if (authStorage == null) {
          return;
        }

        if (refeshInProgess) {
          return;
        }

        // Converted to epoch seconds so the difference can be compared with TIME_LAPSE, which is
        // in seconds.
        long currentDate = (new Date()).getTime() / 1000;
        long difference = authStorage.getExiry() - currentDate;

        if (difference > TIME_LAPSE || refeshInProgess) {
          return;
        }

        refreshToken();
      }
    };
  }

  /**
   * Common failure path for every step of a fetch. The exception text only reaches the log,
   * callers get a fixed message, and clearing refeshInProgess lets a later timer tick try again.
   */
  final void onFailureGettingAuthToken (Promise result, Exception e) {
    Logger.error(MessageFormatter.format("[Auth] (getTokenFromAuth0) Cannot get access token ", e));
    String rejectionMessage = "Cannot get access token";
    result.reject(rejectionMessage);
    if (refeshInProgess) {
      refeshInProgess = false;
    }
  }

  /**
   * Example: five refreshes that each fail leave mRefreshAttempts at 5, and every later tick only
   * logs the warning and returns.
   */
  private void refreshToken() {
    // Stop trying to refresh the token
    if (mRefreshAttempts >= 5) {
      Logger.warn("[Auth] (refreshToken) Stopping refresh token attempts");
      return;
    }
    
    mRefreshAttempts ++;
    final Promise result = new Promise();
    this.refeshInProgess = true;
    // Without this, internalGetAuthToken would find the old token cached and resolve with it
    // instead of fetching a new one.
    this.clearAuthToken();

    internalGetAuthToken(result);

    result.then(new Promise.TriggerListener() {
      @Override
      public void onTrigger(Object data) {
        refeshInProgess = false;
        // Only a successful refresh resets the attempt budget.
        mRefreshAttempts = 0;
      }
    });
    result.onFail(new Promise.TriggerListener() {
      @Override
      public void onTrigger(Object data) {
        refeshInProgess = false;
      }
    });
  }

  public void clearAuthToken() {
    AuthMemory.clear();
  }

  /**
   * A caller arriving during a first fetch (isResourceLocked) or a refresh is rejected rather than
   * queued, so it must retry.
   */
  public Promise getAuthToken() {
    Logger.debug("[Auth] Getting Auth Token");
    final Promise result = new Promise();

    if (isResourceLocked || refeshInProgess) {
      String rejectionMessage = "Auth Resource is locked";
      result.reject(rejectionMessage);
      return result;
    }

    return internalGetAuthToken(result);
  }

  /**
   * Control passes from framework info to identifiers, then to authorize, then to token. Each
   * promise or request failure and each caught exception goes to onFailureGettingAuthToken, and
   * result resolves only after AuthMemory holds the new token.
   */
  public Promise getTokenFromAuth0(final int timeout) {
    final Host service = (Host) ServiceManager.getService("host");
    final Promise result = new Promise();
    // Two-step flow: an authorize call with a code challenge, then a token call with the code verifier
    Promise frameworkInfoPromise = service.getFrameworkInfo();
    frameworkInfoPromise.onFail(new Promise.TriggerListener() {
      @Override
      public void onTrigger(Object data) {
        onFailureGettingAuthToken(result, new Exception(String.valueOf(data)));
      }
    });
    frameworkInfoPromise
      .then(new Promise.TriggerListener<JSONObject>() {
      @Override
      public void onTrigger(JSONObject frameworkInfo) {
        String frameworkId = frameworkInfo.optString("frameworkId", "");
        Promise identifiersPromise = service.getIdentifiers();
        identifiersPromise.onFail(new Promise.TriggerListener() {
          @Override
          public void onTrigger(Object data) {
            onFailureGettingAuthToken(result, new Exception(String.valueOf(data)));
          }
        });
        identifiersPromise.then(new Promise.TriggerListener<JSONObject>() {
          @Override
          public void onTrigger(JSONObject resolved) {

            // The resolved identifiers object is not read; this fixed string is both sent and
            // mixed into the challenge.
            String identifiers = "account$core$digital$ondevice|device$android";

            // Timestamp
            String timestamp = "";

            // ISO_INSTANT is used from API 26; older devices use SimpleDateFormat with the
            // milliseconds written as a literal 000. Both produce UTC with a trailing Z.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              timestamp = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT);
            } else {
              TimeZone tz = TimeZone.getTimeZone("UTC");
              java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
              df.setTimeZone(tz);
              timestamp = df.format(new Date());
            }

            // Sod
            byte[] sodBytes = new byte[8];
            new SecureRandom().nextBytes(sodBytes);
            final String randomSod = byteArrayToHex(sodBytes);

            // Compute Challenge
            StringBuilder challenge = MessageFormatter.format(identifiers);
            MessageFormatter.format(challenge, frameworkId, timestamp, "YOUR_CHALLENGE_SALT", randomSod);

            String challenge_b64 = "";

            // Compute SHA256
            try {
              MessageDigest md = MessageDigest.getInstance("SHA256");
              
              md.update(challenge.toString().getBytes());
              
              // Get the hash's bytes 
              byte[] bytes = md.digest();

              // The digest is sent as lowercase hex in code_challenge.
              challenge_b64 = byteArrayToHex(bytes);
            } catch (NoSuchAlgorithmException nsae) {
            }

            try {
              JSONObject bodyObject = new JSONObject();
              JSONObject variablesObject = new JSONObject();
              JSONObject inputObject = new JSONObject();
              inputObject.put("framework_id", frameworkId);
              inputObject.put("identifiers", identifiers);
              inputObject.put("timestamp", timestamp);
              inputObject.put("code_challenge", challenge_b64);
              variablesObject.put("input", inputObject);
              bodyObject.put("query", "query Authorize($input: AuthorizeInput!) {\n  authorize(input: $input) {\n    status\n    authorization_code\n  }\n}\n");
              bodyObject.put("variables", variablesObject);
              String requestBody = bodyObject.toString();
              // The same header map is reused for the token request.
              Map requestProperties = Collections.synchronizedMap(new HashMap());
              requestProperties.put("Content-Type", "application/json");
              
              HttpUtils.httpPostAndGetResponseAsync(SERVICE_AUTHENTICATION_URL, timeout, HttpUtils.HttpRequestMethods.POST, requestProperties, requestBody, new HttpUtils.HttpAsyncTaskListener() {
                @Override
                public void onFailure(final Exception e) {
                  onFailureGettingAuthToken(result, e);
                }

                @Override
                public void onSuccess(final Promise resolve) {
                  resolve.then(new Promise.TriggerListener<JSONObject>() {
                    @Override
                    public void onTrigger(JSONObject response) {
                      try {
                        // If data or authorize is missing, optJSONObject yields null and the next
                        // line throws a NullPointerException, which the catch below routes to the
                        // failure path.
                        JSONObject data = response.optJSONObject("data").optJSONObject("authorize");

                        String status = data.optString("status");
                        String authorization_code = data.optString("authorization_code");
                        // Only status "OK" with a non-empty authorization_code moves on to the
                        // token request.
                        if (status.compareTo("OK") != 0 || authorization_code == null || authorization_code.isEmpty()) {
                          onFailureGettingAuthToken(result, new Exception("Authorize call failed with status " + status));
                          return;
                        }

                        JSONObject tokenBodyObject = new JSONObject();
                        JSONObject tokenVariablesObject = new JSONObject();
                        JSONObject tokenInputObject = new JSONObject();
                        tokenInputObject.put("authorization_code", authorization_code);
                        // This is the random value whose hash-derived challenge went into the
                        // authorize call, which ties the two requests together.
                        tokenInputObject.put("code_verifier", randomSod);
                        tokenVariablesObject.put("input", tokenInputObject);
                        tokenBodyObject.put("query", "query Token($input: TokenInput!) {\n  token(input: $input) {\n    status\n    access_token\n    expires_in\n  }\n}\n");
                        tokenBodyObject.put("variables", tokenVariablesObject);
                        String tokenRequestBody = tokenBodyObject.toString();


                        HttpUtils.httpPostAndGetResponseAsync(SERVICE_AUTHENTICATION_URL, timeout, HttpUtils.HttpRequestMethods.POST, requestProperties, tokenRequestBody, new HttpUtils.HttpAsyncTaskListener() {
                          @Override
                          public void onFailure(final Exception e) {
                            onFailureGettingAuthToken(result, e);
                          }

                          @Override
                          public void onSuccess(final Promise tokenPromise) {
                            tokenPromise.then(new Promise.TriggerListener<JSONObject>() {
                              @Override
                              public void onTrigger(JSONObject tokenResponse) {

                                try {
                                  JSONObject tokenData = tokenResponse.optJSONObject("data").optJSONObject("token");

                                  String tokenStatus = tokenData.optString("status");
                                  String accessToken = tokenData.optString("access_token");
                        
                                  if (tokenStatus.compareTo("OK") != 0 || accessToken == null || accessToken.isEmpty()) {
                                    onFailureGettingAuthToken(result, new Exception("Token call failed with status " + tokenStatus));
                                    return;
                                  }
                                  // getLong throws when expires_in is absent or not numeric; the
                                  // catch below turns that into a failure.
                                  long expiresIn = tokenData.getLong("expires_in");

                                  if (accessToken != null && expiresIn > 0) {
                                    // AuthMemory is set before resolving, because getObject reads
                                    // the token back from AuthMemory.getInstance().
                                    AuthMemory.initialize(accessToken, expiresIn);
                                
                                    result.resolve(getObject(AuthMemory.getInstance()));
                                  } else {
                                    onFailureGettingAuthToken(result, new Exception("Got invalid token"));
                                  }

                                } catch (Exception e) {
                                  onFailureGettingAuthToken(result, e);
                                }
                              }
                            });

                          }
                        });


                      } catch (Exception e) {
                        onFailureGettingAuthToken(result, e);
                      }
                    }
                  });
                }
              });
            } catch (Exception e) {
              onFailureGettingAuthToken(result, e);
            }
          }
        });
      }
    });

    return result;
  }


  /**
   * Fills in and returns the promise it is given. It fetches only when AuthMemory has no instance,
   * holding isResourceLocked for the fetch and releasing it on both outcomes.
   */
  public Promise internalGetAuthToken(final Promise result) {

    AuthMemory authStorage = AuthMemory.getInstance();

    if (authStorage == null) {
      isResourceLocked = true;

      Promise authTokenPromise = getTokenFromAuth0(mDefaultHttpConnectionTimeout);

      authTokenPromise.then(new Promise.TriggerListener() {
        @Override
        public void onTrigger(Object data) {
          isResourceLocked = false;
          result.resolve(getObject(AuthMemory.getInstance()));
        }
      });
      authTokenPromise.onFail(new Promise.TriggerListener() {
        @Override
        public void onTrigger(Object data) {
          String accessToken = null;
          // A String rejection is passed through unchanged; any other failure data gets the
          // generic message.
          if (data != null && data instanceof String) {
            accessToken = (String) data;
          }

          isResourceLocked = false;
          String rejectionMessage = (accessToken != null) ? accessToken : "Cannot get access token";

          result.reject(rejectionMessage);
        }
      });
    } else {
      result.resolve(getObject(authStorage));
    }

    return result;
  }

  @Override
  public Promise internalServiceInitialize() {
    ServiceManager.getInstance().monitor().addListener(new Promise.TriggerListener() {
      @Override
      public void onTrigger(Object data) {
        JSONObject event = new JSONObject();
        try {
          // If data is not a JSONObject, the cast failure is ignored and the empty object gives an
          // empty name, which matches neither branch.
          event = (JSONObject) data;
        } catch (Exception e) {

        }

        Boolean isKeystoreReady = false;

        String action = event.optString("name");

        if (action == "initial") {

          Object status = event.opt("status");

          if (status == null) {
            return;
          }

          HashMap<String, ServiceManager.ServiceStatus> statusMap = (HashMap<String, ServiceManager.ServiceStatus>) status;

          if (statusMap == null) {
           return;
          }

          // Only the entry keyed "Keystore" is consulted.
          ServiceManager.ServiceStatus keystore = statusMap.get("Keystore");

          if (keystore != null && ServiceManager.ServiceStatus.STARTED == keystore) {
            isKeystoreReady = true;
          }
        } else if ("change" == action) {
          String service = event.optString("service");

          if ("Keystore" != service) {
            return;
          }

          Object changedTo = event.opt("changedTo");
          if (changedTo == null) {
            return;
          }

          ServiceManager.ServiceStatus changedToStatus = (ServiceManager.ServiceStatus) changedTo;

          if (ServiceManager.ServiceStatus.STARTED == changedToStatus) {
            isKeystoreReady = true;
          }
        }

        if (isKeystoreReady) {
          keystoreInitialization.resolve(null);
        }
      }
    });

    // The static check means later instances keep refreshTask null and rely on the timer scheduled
    // by the first one.
    if (Auth.refreshTokenTimer == null) {
      Auth.refreshTokenTimer = Executors.newSingleThreadScheduledExecutor();
      this.refreshTask = getTokenRefreshTask();
      Auth.refreshTokenTimer.scheduleAtFixedRate(this.refreshTask, this.REFRESH_DELAY, this.REFRESH_DELAY, TimeUnit.MILLISECONDS);
    }

    return Promise.resolved(true);
  }


  @Override
  public void setServiceMethodsMap () {

    mServiceMethodsMap.put(IPC.protocol.request.GET_AUTH_TOKEN, IPC.MethodNames.getAuthToken);
    mServiceMethodsMap.put(IPC.protocol.request.SET_AUTH_TOKEN, IPC.MethodNames.unsupportedMethod);
    mServiceMethodsMap.put(IPC.protocol.request.CLEAR_AUTH_TOKEN, IPC.MethodNames.unsupportedMethod);
    mServiceMethodsMap.put(IPC.protocol.request.LOGOUT, IPC.MethodNames.unsupportedMethod);

    mNativeMethodParamNames.put(IPC.MethodNames.getAuthToken, new String[]{});
    mNativeMethodParamNames.put(IPC.MethodNames.unsupportedMethod, new String[]{});

    mNativeMethodParamTypes.put(IPC.MethodNames.getAuthToken, new Class[]{});
    mNativeMethodParamTypes.put(IPC.MethodNames.unsupportedMethod, new Class[]{});
  }

  @Override
  public void setServiceName() {
    mServiceName = "auth";
  }

  /**
   * Every call returns an already rejected promise with a fixed message.
   */
  public Promise unsupportedMethod() {
    String rejectionMessage = "This method is not supported by this framework";
    return Promise.rejected(rejectionMessage);
  }
}
