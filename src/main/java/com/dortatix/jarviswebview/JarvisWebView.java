/*
 * A WebView subclass that tracks whether the host framework has finished loading and sets itself
 * up to run a JavaScript page wired to native code. The load flag is set in two ways: by a local
 * broadcast with the action "frameworkLoaded", or by reading the shared static framework state
 * when the view is constructed. initialize must be called after construction, with an Activity as
 * context. It sets text zoom from the system font scale, turns on JavaScript and DOM storage,
 * blocks file-URL access, exposes a JsBridge and installs the custom clients. The setters store
 * caller callbacks and flow input in public fields. destroy unregisters the receiver.
 */
package com.dortatix.jarviswebview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dortatix.framework.services.applicationserver.ApplicationServer;
import com.dortatix.frameworkhost.FrameworkHostService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.util.log.Logger;
import app.jsbridge.JsBridge;
import app.jsbridge.JsonResultTask;

import org.json.JSONObject;

public class JarvisWebView extends WebView {

    /**
     * Stays null until initialize runs, so getJsInterface returns null before that.
     */
    public JsBridge bridge;
    public JSONObject flowInput;

    public boolean remountViewAfterExitFullscreen = true;

    /**
     * Nothing in this class resets the flag to false once it has been set.
     */
    public boolean frameworkLoaded = false;
    public Context context = null;
    public BroadcastReceiver frameworkLoadedReceiver = null;

    public JsonResultTask closeHandler;
    public Runnable pageFinishedHandler;
    public JsonResultTask flowEventHandler2;

    public JarvisWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Only flips the flag; the intent's extras are never read.
        frameworkLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JarvisWebView.this.frameworkLoaded = true;
            }
        };

        IntentFilter frameworkLoadedFilter = new IntentFilter();
        frameworkLoadedFilter.addAction("frameworkLoaded");

        // Register receiver.
        LocalBroadcastManager.getInstance(this.context).
                registerReceiver(frameworkLoadedReceiver, frameworkLoadedFilter);

        closeHandler = null;
        pageFinishedHandler = null;
        flowInput = null;

        // The static state is read after the receiver is registered. A load that completes in
        // between is therefore caught by either the broadcast or this check.
        if (FrameworkHostService.frameworkState.loaded.booleanValue()) {
            frameworkLoaded = true;
        }
    }

    public void initialize(Context context, JSONObject input) {
        Logger.info("[JarvisWebView] Init");

        // A null input leaves any flowInput set earlier, for example through setFlowInput,
        // unchanged.
        if(input != null) this.flowInput = input;

        WebSettings webSettings = this.getSettings();
        Resources resources = getResources();

        float fontScalePercentage = resources.getConfiguration().fontScale;
        // Converts the font scale to a percentage for setTextZoom; a fontScale of 1.5 gives 150.
        // The int cast drops any fraction.
        int fontScaleToDefaultPercentage = (int) (fontScalePercentage * 100);

        webSettings.setTextZoom(fontScaleToDefaultPercentage);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The cast throws ClassCastException if the caller passes a context that is not an
        // Activity.
        Activity activity = (Activity) context;
        Window window = activity.getWindow();
        window.setWindowAnimations(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        this.setHapticFeedbackEnabled(false);

        // JavaScript in the page reaches this object under the global name "AndroidWebViewBridge".
        bridge = new JsBridge(context, this);
        this.addJavascriptInterface(this.bridge, "AndroidWebViewBridge");

        ApplicationServer applicationServer = new ApplicationServer();

        JarvisWebViewClient webViewClient = new JarvisWebViewClient(this, context);
        this.setWebViewClient(webViewClient);

        JarvisWebChromeClient webChromeClient = new JarvisWebChromeClient(this, activity, this);
        this.setWebChromeClient(webChromeClient);
    }

    public void setCloseHandler(JsonResultTask closeHandler) {
        this.closeHandler = closeHandler;
    }

    public void setPageFinishedHandler(Runnable pageFinishedHandler) {
        this.pageFinishedHandler = pageFinishedHandler;
    }

    public void setFlowEventHandler(JsonResultTask flowEventHandler) {
        this.flowEventHandler2 = flowEventHandler;
    }

    public JsBridge getJsInterface() {
        return bridge;
    }

    /**
     * Overridden with an empty body, so calling pauseTimers on this view does not pause WebView
     * timers.
     */
    @Override
    public void pauseTimers() {
    }

    /**
     * Empty for the same reason, so calling resumeTimers on this view does nothing.
     */
    @Override
    public void resumeTimers() {
    }

    @Override
    public void destroy() {
        // The null check plus clearing the field means a second destroy call skips unregistering.
        if (frameworkLoadedReceiver != null) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(frameworkLoadedReceiver);
            frameworkLoadedReceiver = null;
        }
        super.destroy();
    }

    public void setFlowInput(JSONObject input){
        this.flowInput = input;
    }

    /**
     * Defaults to true when this setter is never called.
     */
    public void setRemountViewAfterExitFullscreen(boolean remount) {
        this.remountViewAfterExitFullscreen = remount;
    }

}
