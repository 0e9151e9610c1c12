/*
 * Shows the page's full-screen view on the UI thread by adding it, sized to fill, to the same
 * container below the activity's content frame that HideCustomViewRunnable later removes it from.
 */
package com.dortatix.jarviswebview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ShowCustomViewRunnable implements Runnable {

    private final JarvisWebChromeClient client;
    private final View view;

    public ShowCustomViewRunnable(JarvisWebChromeClient client, View view) {
        this.client = client;
        this.view = view;
    }

    @Override
    public void run() {
        // FrameLayout params make the view fill the whole container, whatever size the page gave
        // it.
        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParameters);
        ViewGroup frame = (ViewGroup) (this.client.activity.getWindow().getDecorView()
                .findViewById(android.R.id.content));
        // The view is added as the last child, after the web view, which stays in place until hide
        // remounts it.
        ViewGroup parent = (ViewGroup) frame.getChildAt(0);
        // add the full-screen view
        parent.addView(this.view);
    }
}
