/*
 * Hosts a web-view flow screen: onCreate reads launch extras into fields, colors the status bar,
 * optionally overlays a splash built from an asset JSON file, and loads a local asset page. It
 * starts the framework host service through static fields and reacts to that service's promises:
 * resolving broadcasts "frameworkLoaded" and may start a socket worker, and rejecting finishes the
 * activity. Page events go from the web view's flow event handler to dispatchEvent, which calls
 * listeners that other components register by local broadcasts handled in eventReceiver.
 * finishAfterPromise must run after readExtras, since its close handler keeps the promise and
 * options that are set at that moment.
 */
package com.dortatix.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.jarviswebview.JarvisWebView;

import app.common.util.log.Logger;
import app.jsbridge.JsonResultTask;
import app.flow.CallbackPromise;
import app.flow.CancelListener;
import app.flow.FlowOptions;
import app.flow.IdResources;
import app.sdk.flow.LayoutResources;
import app.flow.ResourceIds;
import app.flow.ResultCallback;
import app.res.ids.promise.Promise;
import app.res.ids.promise.Promise.TriggerListener;
import app.sdk.host.socket.SocketWorker;
import app.sdk.service.RestartReceiver;
import app.text.format.helpers.MessageFormatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Activity {

  /**
   * Set in onCreate and cleared in onDestroy, so other code can reach the live activity; it is
   * null while none exists.
   */
  public static AppActivity instance;

  /**
   * Set by the externalActivityHandler broadcast; onResume acts on "wirelessTransfer" once and
   * then clears it.
   */
  public String pendingActivityName = null;

  public JarvisWebView webView = null;

  /**
   * Maps an event name to its listeners in the order they were registered; the key "*" holds
   * listeners that receive every dispatched event.
   */
  public Map<String, ArrayList<ListenerEntry> > eventListeners = new HashMap<>();

  /**
   * Pairs a listener with the id used to remove it later; ids are not checked for uniqueness, so
   * duplicates can coexist.
   */
  public class ListenerEntry {
    public String eventId;
    public ResultCallback listener;

    public ListenerEntry(String eId, ResultCallback listen) {
      eventId = eId;
      listener = listen;
    }
  }

  /**
   * Created only when the framework promise resolves and socket transport is enabled.
   */
  public SocketWorker worker;

  public String agentSocketName = null;

  public FlowOptions launchOptions = null;

  public CallbackPromise promise = null;

  public JSONObject flowInput = null;

  /**
   * Set from a string resource in onCreate and cleared by hideSplash, so later configuration
   * changes stop redrawing the splash; splashLayout is reused across redraws.
   */
  public boolean splashEnabled = false;
  public RelativeLayout splashLayout = null;

  /**
   * Missing keys leave fields at their defaults, and null extras skip straight to the resource
   * fallback, which applies only while headerColor is still 0; for example flowName "#FF0000"
   * gives red, while an unparsable name leaves 0 and the resource color is used.
   */
  public void readExtras(Bundle extras) {
    int headerColorResId = getResources().getIdentifier("mce_header_color", "color", getPackageName());
    if (extras != null) {
      if (extras.containsKey("promise")) {
        promise = (CallbackPromise)extras.getSerializable("promise");
      }
      if (extras.containsKey("agentSocketName")) {
        agentSocketName = extras.getString("agentSocketName");
      }
      if (extras.containsKey("options")) {
        launchOptions = (FlowOptions)extras.getSerializable("options");
        if (launchOptions != null) {
          String flowName = launchOptions.flowName;
          if (null != flowName && false == flowName.isEmpty()) {
            try {
              // The flowName option is read as a color string; a parse failure is ignored, so
              // headerColor keeps its previous value.
              headerColor = Color.parseColor(flowName);
            } catch (Exception err) { }
          }
          String flowId = launchOptions.flowId;
          if (null != flowId && false == flowId.isEmpty()) {
            headerTextStyle = flowId;
          }
        }
      }
      if (extras.containsKey("flowInput")) {
        try {
          // A JSON parse failure leaves flowInput unchanged, so the web view is then initialized
          // with null.
          String jsonString = (String)extras.getSerializable("flowInput");
          flowInput = new JSONObject(jsonString);
        } catch (JSONException jErr) {}
      }
    }
    // resolve a default value for header color if user did not supplied one
    if (headerColorResId != 0 && headerColor == 0) {
      // The theme-aware getColor exists from API 23; older versions use the one-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        headerColor = getResources().getColor(headerColorResId, getTheme());
      } else {
        headerColor = getResources().getColor(headerColorResId);
      }
    }
  }

  /**
   * Does nothing unless splashEnabled is set. Any failure, such as a missing asset, bad JSON or a
   * bad color string, is swallowed by the outer catch, so no splash (or a partly built one) is
   * shown.
   */
  public void showSplash() {
    if (splashEnabled) {
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      int displayWidth = dm.widthPixels;
      int displayHeight = dm.heightPixels;
      RelativeLayout sdkLayout = (RelativeLayout)findViewById(IdResources.sdkLayout);
      try {
        int orientation;
        double scalerVertical;
        double scalerHorizontal;

        // Read the splash screen json file
        StringBuilder sb = new StringBuilder();
        BufferedReader splashReader = new BufferedReader(new InputStreamReader(getAssets().open("splash.json")));
        // Lines are joined without separators, which is harmless for JSON because newlines are
        // only whitespace there.
        for (String line; (line = splashReader.readLine()) != null; ) {
          sb.append(line);
        }
        String splashScreenData = sb.toString();

        // Turn the read content to a JSONArray
        JSONArray splashArray = new JSONArray(splashScreenData);
        JSONObject splashObj = null;

        // iterate over the splash array and use the last entry without a width or height.
        for (int i = 0; i < splashArray.length(); i++) {
          try {
            JSONObject currentObj = splashArray.getJSONObject(i);
            int width = currentObj.optInt("width", -1);
            int height = currentObj.optInt("height", -1);

            // Default entry if no width & height specified
            if (width <= -1 || height <= -1) {
              splashObj = currentObj;
            }
          } catch (Exception ex) {
            // any unexpected error while reading the entries means no splash is shown.
            splashObj = null;
            break;
          }
        }
        if (splashObj != null) {

          // Dynamically create the splash screen and put it on top of the sdk layout.
          if (null == splashLayout) {
            splashLayout = new RelativeLayout(AppActivity.this);
          }
          // Detaching the layout and clearing its children lets this method run again on rotation
          // without stacking duplicate layouts or images.
          sdkLayout.removeView(splashLayout);
          splashLayout.removeAllViews();
          splashLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
          splashLayout.setAlpha(1.0f);
          // get throws when the key is missing, which lands in the outer catch; the value is
          // either a color string or a gradient object.
          Object backgroundObject = splashObj.get("backgroundColor");
          if (backgroundObject instanceof String) {
            splashLayout.setBackground(new ColorDrawable(Color.parseColor(backgroundObject.toString())));
          } else if (backgroundObject instanceof JSONObject) {
            JSONObject backgroundJSON = (JSONObject)backgroundObject;
            String startColor = backgroundJSON.getString("startColor");
            String endColor = backgroundJSON.getString("endColor");
            int angle = backgroundJSON.getInt("angle");
            GradientDrawable.Orientation gradientOrientation = null;
            // Only the angles 0, 90, 180, 270 and 360 choose an orientation, and 0 and 360 give
            // the same one; any other angle leaves the orientation null.
            if (0 == angle) {
              gradientOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
            } else if (90 == angle) {
              gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
            } else if (180 == angle) {
              gradientOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
            } else if (270 == angle) {
              gradientOrientation = GradientDrawable.Orientation.BOTTOM_TOP;
            } else if (360 == angle) {
              gradientOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
            }
            GradientDrawable gradientDrawable = new GradientDrawable(
              gradientOrientation,
              new int[] {
                Color.parseColor(startColor),
                Color.parseColor(endColor)
              });
            splashLayout.setBackground(gradientDrawable);
          }
          JSONObject imageObj = splashObj.getJSONObject("image");
          orientation = getResources().getConfiguration().orientation;
          scalerHorizontal = imageObj.optDouble("scalerHorizontal", 1);
          scalerVertical = imageObj.optDouble("scalerVertical", 1);
          // Portrait uses scalerHorizontal and other orientations use scalerVertical, and both
          // display dimensions are scaled by the same factor; for example 1080x1920 in portrait
          // with scalerHorizontal 0.5 gives a 540x960 image.
          double scaler = (Configuration.ORIENTATION_PORTRAIT == orientation) ? scalerHorizontal : scalerVertical;
          ImageView splashImage = Logger.createImageView(AppActivity.this, imageObj.getString("type"), imageObj.getString("data"));
          int imageWidth = (int)Math.round(displayWidth * scaler);
          int imageHeight = (int)Math.round(displayHeight * scaler);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
          params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
          splashImage.setLayoutParams(params);
          splashImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
          splashLayout.addView(splashImage);
          // Added as the newest child, so it is drawn above the SDK layout's other views.
          sdkLayout.addView(splashLayout);
        }
      } catch (Exception err) {
        // do nothing since splash is not a must
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The splash is enabled only when the resource string is exactly "1".
    if (getApplicationContext().getResources().getString(ResourceIds.splashScreenEnabled).equals("1")) {
      splashEnabled = true;
    }
    instance = this;

    setContentView(LayoutResources.activity_app);

    // The splash is drawn before the security provider update and the web view setup.
    showSplash();

    // Update the security provider through Google Play services
    try {
      // Installs or updates the security provider through Google Play services. A repairable error
      // shows Google's error dialog; other failures are only logged, and startup continues.
      ProviderInstaller.installIfNeeded(this);
    } catch (GooglePlayServicesRepairableException gpsie) {
      try {
        GoogleApiAvailability.getInstance().showErrorDialogFragment(this, gpsie.getConnectionStatusCode(), 0, new CancelListener(this));
      } catch (Exception ex) {
        Logger.error("[AppActivity] (updateSecurityProvider) failed to showErrorDialog EXCEPTION: " + gpsie);
      }
    } catch (GooglePlayServicesNotAvailableException ex) {
      Logger.error("[AppActivity] (updateSecurityProvider) EXCEPTION Got GooglePlayServicesNotAvailableException: " + ex);
    } catch (Exception ex) {
      Logger.error( MessageFormatter.concat("[AppActivity] (updateSecurityProvider) EXCEPTION Got Exception: ", ex) );
    }

    // read data given into Activity
    readExtras(getIntent().getExtras());

    // paint header
    updateHeaderColor();

    webView = (JarvisWebView)findViewById(IdResources.webview);

    webView.initialize(this, flowInput);

    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    final AppActivity self = this;

    // Hides the progress bar once a page finishes loading.
    webView.setPageFinishedHandler(new Runnable() {
      public void run() {
        self.findViewById(IdResources.progressBar).setVisibility(View.GONE);
      }
    });

    // Installed here, after readExtras, so the close handler keeps the caller's promise and
    // options.
    finishAfterPromise();

    webView.setFlowEventHandler(new JsonResultTask() {

      public void run() {
        // A "finishSplash" event hides the splash; any other event needs a data object and is
        // passed to dispatchEvent. A missing eventName or data throws JSONException, which is only
        // logged.
        if (flowData != null) {
          try {
            String eventName = flowData.getString("eventName");
            if (eventName.equals("finishSplash")) {
              hideSplash();
            } else {
              JSONObject jsonPayload = flowData.getJSONObject("data");
              if (null != jsonPayload) {
                dispatchEvent(eventName, jsonPayload);
              }
            }
          } catch (JSONException jsonE) {
            Logger.error( MessageFormatter.concat("[AppActivity] failed to handle event ", jsonE));
          }
        }
      }

    });

    setTitle("");

    String webViewUrl = getApplicationContext().getResources().getString(ResourceIds.webViewUrl);
    // Handle any other type of invalid value
    if (null == webViewUrl || true == webViewUrl.isEmpty()) {
      throw new Error("Missing webView URL configuration");
    }

    String webViewQuery = getApplicationContext().getResources().getString(ResourceIds.webViewQuery);

    String intentDataString = getIntent().getDataString();
    if (intentDataString != null && intentDataString.contains("?") && !intentDataString.endsWith("?")) {
      String dataStringPostfix = intentDataString.split("\\?", 2)[1];
      if (webViewQuery.isEmpty()) {
        webViewQuery = dataStringPostfix;
      } else {
        webViewQuery = MessageFormatter.join(webViewQuery, "&", dataStringPostfix);
      }
    }
    // A final copy so the Runnables below can capture it.
    final String cachedWebViewQuery = webViewQuery;
    Promise foregroundServicePromise = new Promise();

    // When the foreground service is not yet running, loading waits until the service resolves
    // foregroundServicePromise, which is handed to it below through a static field; otherwise the
    // page loads at once.
    if (false == FrameworkHostService.foregroundState.running.booleanValue()) {
      // Load the page once the promise triggers
      foregroundServicePromise.onResolve(new TriggerListener() {
                                 public void onTrigger(Object item) {
                                   AppActivity.this.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                      String webViewUrlString = MessageFormatter.builder("file:///android_asset").append(webViewUrl).append(cachedWebViewQuery.isEmpty() ? "" : MessageFormatter.builder("?").append(cachedWebViewQuery).toString()).toString();
                                                                      webView.loadUrl(webViewUrlString);
                                                                    }
                                                                  });
                                 }
                               });
    } else {
      // In case foreground service is already running we just need to handle webview loading
      AppActivity.this.runOnUiThread(new Runnable() {
                                       public void run() {
                                         String webViewUrlString = MessageFormatter.builder("file:///android_asset").append(webViewUrl).append(cachedWebViewQuery.isEmpty() ? "" : MessageFormatter.builder("?").append(cachedWebViewQuery).toString()).toString();
                                         webView.loadUrl(webViewUrlString);
                                       }
                                     });
    }


    // Start the framework host service
    final AppActivity activity = this;
    final String socketTransport = getApplicationContext().getResources().getString(ResourceIds.socketTransportEnabled);
    // The same flag chooses a foreground service start on API 26+ and decides whether a socket
    // worker starts after the framework loads.
    boolean iotTraceEnabled = (null != socketTransport && socketTransport.equals("1")) ? true : false;
    // These static fields are set before the service is started.
    FrameworkHostService.hostActivity = this;
    FrameworkHostService.sdkId = "-210310301";
    FrameworkHostService.foregroundPromise = foregroundServicePromise;
    try {
      Intent serviceIntent;
      // startForegroundService exists only from Android O; older versions, or a disabled flag, use
      // a plain startService without the start_foreground extra.
      if (  true == iotTraceEnabled
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
        serviceIntent = new Intent(this, FrameworkHostService.class).putExtra("start_foreground", true);
        startForegroundService(serviceIntent);
      } else {
        serviceIntent = new Intent(this, FrameworkHostService.class);
        startService(serviceIntent);
      }
      // A single receiver instance is kept on the service class and reused by later activity
      // instances.
      if (FrameworkHostService.restartReceiver == null) {
        FrameworkHostService.restartReceiver = new RestartReceiver();
      }
      LocalBroadcastManager.getInstance(this).registerReceiver(FrameworkHostService.restartReceiver, new IntentFilter("com.dortatix.mceiotraceagent.RestartMe"));
    } catch(Exception e) {
      // A failure to start the service is only logged, and setup continues.
      Logger.info(MessageFormatter.appendException(e, MessageFormatter.builder("[mceFramework] Exception (initialize): ")));
    }
    // The framework promise of the host service
    Promise frameworkPromise = FrameworkHostService.frameworkPromise;
    //Create a listener for the framework promise so that a framework loaded event is broadcast
    frameworkPromise.onResolve(new TriggerListener() {
                         public void onTrigger(Object data) {
                           Logger.info("Framework Initialized");
                           LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("frameworkLoaded"));
                           if (null != socketTransport && socketTransport.equals("1")) {
                             activity.worker = new SocketWorker(activity.getApplicationContext());
                             if (null != agentSocketName) {
                               activity.worker.agentSocketName = agentSocketName;
                             }
                             new Thread(activity.worker).start();
                           }
                         }
                       });

    // Finish the activity when the framework promise is rejected
    frameworkPromise.onReject(new TriggerListener() {
                          // A rejected framework promise closes the activity.
                          public void onTrigger(Object data) {
                            activity.finish();
                          }
                        });

    //sdkEventHandler
    IntentFilter filter = new IntentFilter();
    filter.addAction("sdkEventHandler");
    filter.addAction("externalActivityHandler");

    // The receiver is registered before "sdkDidLoad" is broadcast, so listeners that react to that
    // broadcast can already register.
    LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("sdkDidLoad"));
  }

  /**
   * Posted to the UI thread so it can be called from any thread. Clearing splashEnabled keeps
   * onConfigurationChanged from redrawing the splash.
   */
  public void hideSplash() {
    runOnUiThread(new Runnable() {
      public void run() {
        splashEnabled = false;
        RelativeLayout sdkLayout = (RelativeLayout)findViewById(IdResources.sdkLayout);
        sdkLayout.removeView(splashLayout);
      }
    });
  }

  /**
   * For sdkEventHandler, the action, eventName and eventId extras must all be present, and adding
   * also needs a serializable "funct" callback. For externalActivityHandler, the activity name is
   * stored for onResume. Other intents are ignored.
   */
  public BroadcastReceiver eventReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (  null != intent
            && "sdkEventHandler".equals(intent.getAction())
         ) {
        String action = intent.getStringExtra("action");
        String eventName = intent.getStringExtra("eventName");
        String eventId = intent.getStringExtra("eventId");
        if (null != action && null != eventName && null != eventId) {
          if (action.equals("addEventListener")) {
            ResultCallback eventListener = (ResultCallback)intent.getSerializableExtra("funct");
            if (null != eventListener) {
              addEventListener(eventName, eventId, eventListener);
            }
          } else if (action.equals("removeEventListener")) {
            if (null != eventId) {
              removeEventListener(eventName, eventId);
            }
          }
        }
      } else if ( null != intent
                  && "externalActivityHandler".equals(intent.getAction())
                ) {
        String activityName = intent.getStringExtra("activityName");
        if (activityName != null) {
          pendingActivityName = activityName;
        }
      }
    }
  };

  /**
   * Removes only the first entry with a matching id; TextUtils.equals also matches null ids.
   * Unknown names or ids do nothing, and emptied lists stay in the map.
   */
  public void removeEventListener(String eventName, String eventId) {
    if (null != eventListeners.get(eventName)) {
      ArrayList<ListenerEntry> listeners = eventListeners.get(eventName);
      int index = -1;
      for (int i = 0; i < listeners.size(); i++) {
        if (TextUtils.equals(listeners.get(i).eventId, eventId)) {
          index = i;
          break;
        }
      }
      if (-1 < index) {
        listeners.remove(index);
      }
    }
  }

  /**
   * Creates the list for a new name, then appends without checking for an existing id.
   */
  public void addEventListener(String eventName, String eventId, ResultCallback listener) {
    if (eventListeners.get(eventName) == null) {
      eventListeners.put(eventName, new ArrayList<ListenerEntry>());
    }
    if (eventListeners.get(eventName) == null) {
      eventListeners.put(eventName, new ArrayList<ListenerEntry>());
    }
    eventListeners.get(eventName).add(new ListenerEntry(eventId, listener));
  }

  /**
   * Listeners for the event receive the same data object in order. Wildcard listeners receive a
   * copy with eventName added, so the original stays unchanged. For example, dispatching "scan"
   * with {"id":3} gives them {"id":3,"eventName":"scan"}. Exceptions thrown in the wildcard block
   * are swallowed and stop the remaining wildcard calls, while exceptions from event listeners
   * propagate.
   */
  public void dispatchEvent(String eventType, JSONObject data) {
    if (eventListeners.get(eventType) != null) {
      ArrayList<ListenerEntry> listeners = eventListeners.get(eventType);
      for (int i = 0; null != listeners && i < listeners.size(); i++) {
        listeners.get(i).listener.onResult(data);
      }
    }
    if (eventListeners.get("*") != null) {
      try {
        JSONObject dataAll = new JSONObject(data.toString());
        dataAll.put("eventName", eventType);
        ArrayList<ListenerEntry> listenersAll = eventListeners.get("*");
        for (int i = 0; null != listenersAll && i < listenersAll.size(); i++) {
          listenersAll.get(i).listener.onResult(dataAll);
        }
      } catch (Exception e) { }
    }
  }

  /**
   * Filled from the flowId option; "dark" asks for dark status bar text, and any set value takes
   * precedence over the string resource.
   */
  public String headerTextStyle = null;

  /**
   * A value of 0 means no color, and updateHeaderColor then does nothing; a parsed fully
   * transparent black also equals 0 and is treated the same way.
   */
  public int headerColor = 0;

  public void updateHeaderColor() {

    if (headerColor != 0) {
      // setStatusBarColor is available from API 21, so older versions keep the default header.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        // Update the color of the status bar and request for its light content
        getWindow().setStatusBarColor(headerColor);
        try {

          // Brightness flag can be indicated by string resource or user supplied arg
          int getBrightnessFromId = getResources().getIdentifier("status_bar_content_style", "string", getPackageName());
          // The default behavior if both are not indicated would be to set color based on brightness
          boolean shouldUseDarkText = false;

          if (getBrightnessFromId != 0 || headerTextStyle != null) {
            // An explicit style is used first, then the resource; any value other than "dark"
            // keeps light text.
            String textStyle = headerTextStyle != null ? headerTextStyle: getResources().getString(getBrightnessFromId);
            if ("dark".equals(textStyle)) {
              shouldUseDarkText = true;
            }
          } else {
            // Weighted luma with 0.299, 0.587 and 0.114, inverted into a 0–1 value. White gives
            // luma 255 and a value of 0, so dark text is used; black gives 1, so light text is
            // kept; grey 128 gives about 0.498, so dark text is used.
            double redColorValue = 0.299 * Color.red(headerColor);
            double greenColorValue = 0.587 * Color.green(headerColor);
            double blueColorValue = 0.114 * Color.blue(headerColor);
            double luma = redColorValue + greenColorValue + blueColorValue;
            double brightness = 1 - (luma / 255);
            if (!(brightness > 0.5)) {
              // If background color is bright then switch on the dark text mode
              shouldUseDarkText = true;
            }
          }

          if (shouldUseDarkText) {
            // API 23–29 use the system UI flag, and API 30+ use the insets controller; on older
            // versions the text stays light.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
              getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              WindowInsetsController wic = getWindow().getInsetsController();
              if (wic != null) {
                wic.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS );
              }
            }
          }
        } catch (Exception err) {
          Logger.error( MessageFormatter.concat("[AppActivity] (updateHeaderColor) failed to change header text color, Exception: ", err) );
        }
      }
    }
  }

  /**
   * Keeps launchOptions and promise as they are at the time of the call. On close, the close data
   * goes to the promise if one exists, and the activity finishes unless options were given with
   * autoStart false.
   */
  public void finishAfterPromise() {
    final FlowOptions options = launchOptions;
    final CallbackPromise callbackPromise = promise;
    webView.setCloseHandler(new JsonResultTask() {
      public void run() {
        if (null != callbackPromise) {
          callbackPromise.dispatch(closeData);
        }
        // finish when no options were given or the options ask for it
        if (null == options || options.autoStart) {
          AppActivity.this.finish();
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    if (webView != null) {
      // Back walks the web history first; on the first page it runs window.close() in the page
      // instead of finishing the activity directly.
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        webView.loadUrl("javascript:window.close()");
      }
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Redraws the splash because the image scaler depends on orientation; this does nothing after
    // hideSplash.
    showSplash();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Only eventReceiver is unregistered here; the restart receiver stays registered with the
    // shared broadcast manager.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
    webView.destroy();
    webView = null;
    instance = null;
    finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The pending name is cleared before the broadcast, so "wirelessTransferResolve" is sent once
    // per request.
    if (  pendingActivityName != null
          && pendingActivityName.equals("wirelessTransfer")
       ) {
      pendingActivityName = null;
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("wirelessTransferResolve"));
    }
  }

}
