package com.dortatix.jarviswebview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hands the page its environment once "frameworkLoaded" arrives after the page finished loading.
 */
public class FrameworkLoadedReceiver extends BroadcastReceiver {
    private final JarvisWebViewClient client;
    private final WebView webView;

    public FrameworkLoadedReceiver(JarvisWebViewClient client, WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // One load signal is enough; unregistering lets the view and its activity go.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        client.jarvisWebView.frameworkLoaded = true;
        client.injectEnvironmentScript(webView);
    }
}
