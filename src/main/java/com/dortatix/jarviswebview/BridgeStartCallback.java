/*
 * Acts as the bridge's window-close task that JarvisWebViewClient installs. When the page calls
 * window.close, it copies the close data onto the web view's close handler and runs it, and does
 * nothing if no handler is set.
 */
package com.dortatix.jarviswebview;

import app.jsbridge.JsonResultTask;

public class BridgeStartCallback extends JsonResultTask {

    private final JarvisWebViewClient client;

    public BridgeStartCallback(JarvisWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // run the close handler
        if (this.client.jarvisWebView.closeHandler != null) {
            this.client.jarvisWebView.closeHandler.closeData = this.closeData;
            this.client.jarvisWebView.closeHandler.run();
        }
    }
}
