package com.dortatix.jarviswebview;

import android.view.View;

/**
 * Keeps a full-screen custom view immersive when the system bars come back.
 */
public class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    private final JarvisWebChromeClient client;

    public SystemUiVisibilityListener(JarvisWebChromeClient client) {
        this.client = client;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (client.customView != null && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            client.applyImmersiveMode(client.customView);
        }
    }
}
