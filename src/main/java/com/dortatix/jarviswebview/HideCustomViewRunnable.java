/*
 * Ends full-screen display on the UI thread: it takes the custom view out of the container below
 * the activity's content frame and puts the web view back into that container.
 */
package com.dortatix.jarviswebview;

import android.view.ViewGroup;

public class HideCustomViewRunnable implements Runnable {

    private final JarvisWebChromeClient client;

    public HideCustomViewRunnable(JarvisWebChromeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        ViewGroup frame = (ViewGroup) (this.client.activity.getWindow().getDecorView()
                .findViewById(android.R.id.content));
        ViewGroup parent = (ViewGroup) frame.getChildAt(0);

        // Remove the web view before adding it back
        parent.removeView(this.client.webView);

        // Remove the fullscreen view
        parent.removeView(this.client.customView);

        // Re-add the web view
        parent.addView(this.client.webView);

        // Cleared so that a later onHideCustomView finds no custom view and skips remounting.
        this.client.customView = null;
    }
}
