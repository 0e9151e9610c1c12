/*
 * Wires each loaded page to native code and starts its environment. In onPageFinished it injects
 * window.close and mceFlowEvent shims that call the JsBridge, writes the flow input into
 * sessionStorage and installs fresh close and flow callbacks on the bridge. It then injects the
 * environment script at once if the framework is loaded, or registers FrameworkLoadedReceiver to
 * do that later. tel: links are sent to the dialer instead of being loaded.
 */
package com.dortatix.jarviswebview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.util.log.Logger;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.nio.charset.StandardCharsets;

public class JarvisWebViewClient extends WebViewClient {

    public final Context context;
    public final JarvisWebView jarvisWebView;

    public JarvisWebViewClient(JarvisWebView jarvisWebView, Context context){
        this.jarvisWebView = jarvisWebView;
        this.context = context;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {

        // Replaces the page's window.close so that calling it sends the JSON of its argument to
        // the bridge's windowClose; BridgeStartCallback handles that call.
        String windowClose = "javascript:window.close = function(flowOutput){AndroidWebViewBridge.windowClose(JSON.stringify(flowOutput))}";
        webView.loadUrl(windowClose);

        // The page reports flow events by calling mceFlowEvent(eventName, data), which sends
        // {eventName, data} as JSON to the bridge's flowEvent.
        String windowFlow = "javascript:window.mceFlowEvent = function(eventName, data) { AndroidWebViewBridge.flowEvent(JSON.stringify({eventName, data}))}";
        webView.loadUrl(windowFlow);

        if(this.jarvisWebView.flowInput != null){
            // Base64 with NO_WRAP contains no quotes or line breaks, so it fits inside the
            // single-quoted JS literal; for example the input {} becomes e30=.
            String base64Input = Base64.encodeToString(this.jarvisWebView.flowInput.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

            // The script runs a one-line snippet through NiceScript, which sees only JSON, atob,
            // input and sessionStorage. The snippet decodes input, parses it and stores it again
            // as JSON under the sessionStorage key sdkFlowInput.
            String format = "javascript:(function(){\"use strict\";function ownKeys(e,t){var r=Object.keys(e);if(Object.getOwnPropertySymbols){var n=Object.getOwnPropertySymbols(e);t&&(n=n.filter(function(t){return Object.getOwnPropertyDescriptor(e,t).enumerable})),r.push.apply(r,n)}return r}function _objectSpread(e){for(var t=1;t<arguments.length;t++){var r=null!=arguments[t]?arguments[t]:{};t%2?ownKeys(Object(r),!0).forEach(function(t){_defineProperty(e,t,r[t])}):Object.getOwnPropertyDescriptors?Object.defineProperties(e,Object.getOwnPropertyDescriptors(r)):ownKeys(Object(r)).forEach(function(t){Object.defineProperty(e,t,Object.getOwnPropertyDescriptor(r,t))})}return e}function _defineProperty(e,t,r){return t in e?Object.defineProperty(e,t,{value:r,enumerable:!0,configurable:!0,writable:!0}):e[t]=r,e}var NiceScript=function(){return{run:function(e){var t=arguments.length>1&&void 0!==arguments[1]?arguments[1]:{},r=arguments.length>2&&void 0!==arguments[2]&&arguments[2];try{if(function(e){if(Function(e),/\\bimport\\s*(?:[(]|\\/[*]|\\/\\/|<!--|-->)/.test(e))throw new Error(\"Dynamic imports are blocked\");return!0}(e)){var n={get:function(e,t){return Reflect.has(e,t.toString()+\"__$\")?e[t.toString()+\"__$\"]:void 0},set:function(e,t,r){Reflect.set(e,t+\"__$\",r)},has:function(e,t){return e&&Reflect.has(e,t.toString()+\"__$\")}},o={get:function(e,t){return Reflect.get(e,t)},set:function(){},has:function(){return!0}},c=_objectSpread({__proto__:null},Object.keys(t).map(function(e){return _defineProperty({},\"\".concat(e,\"__$\"),t[e])}).reduce(function(e,t){return _objectSpread(_objectSpread({},e),t)},{}));var i=new Proxy(c,n),p=new Proxy({__proto__:null,proxy:i,globalThis:new Proxy(c,n),window:new Proxy(c,n)},o);return Function(\"proxy\",\"catchAllProxy\",'\\n                    with(catchAllProxy) {     \\n                        with(proxy) {  \\n                            return (function(){                                               \\n                                \"use strict\";\\n                                try{\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t'.concat(e,\"\\n\\t\\t\\t\\t\\t\\t\\t\\t} catch(e) {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\").concat(r?\"return\":\"throw e\",\";\\n\\t\\t\\t\\t\\t\\t\\t\\t}\\n                            })();\\n                        }\\n                    }                    \\n                \"))(i,p)}}catch(e){throw e}}}}();!function(){var e={JSON:{stringify:JSON.stringify,parse:JSON.parse},atob:atob.bind(window),input:'"
                    + base64Input
                    + "',sessionStorage:window.sessionStorage};NiceScript.run(\"sessionStorage.setItem('sdkFlowInput', JSON.stringify(JSON.parse(atob(input))));\",e)}();})();";
            webView.loadUrl(format);
        }

        // New callback objects are installed on every page finish, and each holds this client so
        // it can reach the web view's current handlers.
        this.jarvisWebView.bridge.setWindowCloseTask(new BridgeStartCallback(this));

        if (this.jarvisWebView.pageFinishedHandler != null) {
            this.jarvisWebView.pageFinishedHandler.run();
        }

        // Installed after pageFinishedHandler runs, so the page's flow events reach the native
        // side only from this point on.
        this.jarvisWebView.bridge.setFlowTask(new BridgeEventCallback(this));

        // The host's own flag is read too: a "frameworkLoaded" broadcast that was sent before the
        // page finished but is delivered after it reaches no receiver registered below.
        if (this.jarvisWebView.frameworkLoaded || FrameworkHostService.frameworkState.loaded) {
            this.injectEnvironmentScript(webView);
        } else {
            // The abort is attempted on the view's own receiver; any exception is only logged, and
            // the method goes on to register a new receiver.
            try {
                if (this.jarvisWebView.frameworkLoadedReceiver != null) {
                    this.jarvisWebView.frameworkLoadedReceiver.abortBroadcast();
                }
            } catch (Exception exception) {
                Logger.error("[JarvisWebView] (onPageFinished) failed to abort broadcast, " + exception);
            }

            // This receiver is handed the web view, so it can call injectEnvironmentScript when
            // the broadcast arrives.
            BroadcastReceiver frameworkLoadedReceiver = new FrameworkLoadedReceiver(this, webView);

            IntentFilter frameworkLoadedFilter = new IntentFilter();
            frameworkLoadedFilter.addAction("frameworkLoaded");

            // Register receiver.
            LocalBroadcastManager.getInstance(this.jarvisWebView.context).
                    registerReceiver(frameworkLoadedReceiver, frameworkLoadedFilter);
        }

        super.onPageFinished(webView, url);
    }

    public final void injectEnvironmentScript(WebView webView) {
        // Polls every 100 ms until the page defines mceJarvisInitializeEnvironment, then calls it
        // with a config that maps each listed service to the provider named webView.
        String jarvisWebviewHandler = "javascript:(function(){" +
                "function callToWait(){" +
                "if(!window.mceJarvisInitializeEnvironment){" +
                "setTimeout(callToWait,100);" +
                "return;" +
                "} " +
                "mceJarvisInitializeEnvironment({ default: {  device: [{       name: \"webView\"  }],  diagnostics: [{       name: \"webView\"  }],  logging: [{       name: \"webView\"  }],  discovery: [{       name: \"webView\"  }],  host: [{       name: \"webView\"  }],  debugLogger: [{       name: \"webView\"  }],  switch: [{       name: \"webView\"  }],  auth: [{       name: \"webView\"  }],  configuration: [{       name: \"webView\"  }],  pairing: [{       name: \"webView\"  }],  keystore: [{       name: \"webView\"  }],  update: [{       name: \"webView\"  }],  guidance: [{       name: \"webView\"  }],  audio: [{       name: \"webView\"  }],  connectivity: [{       name: \"webView\"  }],  display: [{       name: \"webView\"  }],  location: [{       name: \"webView\"  }],  sensor: [{       name: \"webView\"  }],  storage: [{       name: \"webView\"  }],  power: [{       name: \"webView\"  }],  packageManager: [{       name: \"webView\"  }],  camera: [{       name: \"webView\"  }],  notification: [{       name: \"webView\"  }],  dataStore: [{       name: \"webView\"  }],  hid: [{       name: \"webView\"  }],  transfer: [{       name: \"webView\"  }]}});" +
                "}; " +
                "callToWait();" +
                "})()";
        webView.loadUrl(jarvisWebviewHandler);

        // This call is issued right away and does not wait for the polling above, so it can run
        // before the environment is initialized.
        String jarvisWebviewInit = "javascript:window.mceJarvisWebviewHandler.callDoneLoadingParameters()";
        webView.loadUrl(jarvisWebviewInit);
    }

    @Override
    public void onReceivedError (
        WebView webView,
        int errorCode,
        String description,
        String failingUrl
    ) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The match is case-sensitive, so only lowercase tel: links go to the dialer; NEW_TASK
        // allows the start even when the context is not an Activity.
        if(url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            // Returning true stops the WebView from loading the URL itself; false lets it load
            // every other URL as usual.
            return true;
        }
        return false;
    }
}
