/*
 * Forwards a flow event from the page bridge to the web view's flow event handler. It copies this
 * task's flowData onto the handler first, so the handler sees the current event's data.
 */
package com.dortatix.jarviswebview;

import app.jsbridge.JsonResultTask;

public class BridgeEventCallback extends JsonResultTask {

    private final JarvisWebViewClient client;

    public BridgeEventCallback(JarvisWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // There is no null check here, so setFlowEventHandler must have been called before the
        // page sends its first flow event.
        this.client.jarvisWebView.flowEventHandler2.flowData = this.flowData;

        // run the flow event handler
        this.client.jarvisWebView.flowEventHandler2.run();
    }
}
