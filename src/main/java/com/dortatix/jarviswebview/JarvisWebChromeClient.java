/*
 * Handles full-screen video, window close and permission prompts for a JarvisWebView.
 * onShowCustomView stores the page's view and callback, switches the window to immersive mode and
 * posts ShowCustomViewRunnable. onHideCustomView notifies the callback, undoes the window flags
 * and posts HideCustomViewRunnable. The customView and customViewCallback fields are the state
 * shared between these two paths and the runnables. Permission requests are resolved by the user
 * through a dialog.
 */
package com.dortatix.jarviswebview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.common.util.log.Logger;

public class JarvisWebChromeClient extends WebChromeClient {

    public final Activity activity;

    public final JarvisWebView jarvisWebView;
    /**
     * Set while full-screen is shown and cleared after its first use, so the page is told at most
     * once per show.
     */
    public CustomViewCallback customViewCallback;
    /**
     * Non-null from onShowCustomView until HideCustomViewRunnable runs; onHideCustomView uses it
     * to decide whether to remount.
     */
    public View customView;
    /**
     * JarvisWebView passes itself for both this and jarvisWebView, so the two fields refer to the
     * same view.
     */
    public final JarvisWebView webView;

    public JarvisWebChromeClient(JarvisWebView jarvisWebView, Activity activity, JarvisWebView webView){
        super();
        this.jarvisWebView = jarvisWebView;
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Puts the given view and the activity window into immersive full-screen mode.
     */
    public final void applyImmersiveMode(View decorView){
		// From Android P on, this asks for layout to reach into the display cutout area along the
		// short edges.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
			attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;  // remove save-areas around camera slot
		}
        // STICKY keeps the bars hidden after a swipe reveals them for a moment, and LAYOUT_STABLE
        // keeps the content insets from changing while the bars toggle.
        int uiOptions =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // let the activity window extend past the screen decorations
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // The close handler runs with whatever closeData it last held, because nothing is copied
        // onto it here.
        if (this.jarvisWebView.closeHandler != null) {
            this.jarvisWebView.closeHandler.run();
        }
    }

	@Override
	public void onHideCustomView() {
		// The callback is cleared after notifying it, so a second hide call does not notify it
		// again.
		if (null != this.customViewCallback) {
			this.customViewCallback.onCustomViewHidden();
			this.customViewCallback = null;
		}

        // Reverses the window changes that applyImmersiveMode made.
        if(this.activity != null){
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				this.activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			}
        }
        // Remounting happens only if a custom view is present and the owner has not turned it off
        // with setRemountViewAfterExitFullscreen(false).
        if (null != this.customView && this.jarvisWebView.remountViewAfterExitFullscreen) {
            this.activity.runOnUiThread(new HideCustomViewRunnable(this));
		}
	}

	@Override
	public void onPermissionRequest(final PermissionRequest request) {
        Logger.info("permission require " + request.toString());
		// Exactly one outcome reaches the request: OK grants every resource the page asked for,
		// while Cancel, back or a tap outside denies it.
		new AlertDialog.Builder(this.activity)
				.setMessage(request.getOrigin() + " requests: " + TextUtils.join(", ", request.getResources()))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.grant(request.getResources());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.deny();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						request.deny();
					}
				})
				.show();
	}

	@Override
	public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback viewCallback) {
		try {
            // Restarting this activity with REORDER_TO_FRONT brings the existing instance forward
            // instead of adding a new one; any failure is ignored so full-screen still proceeds.
            Intent myIntent = new Intent(this.activity.getApplicationContext(), this.activity.getClass());
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.activity.startActivity(myIntent);
		}
		catch (Exception e) {}

		// Both fields are stored before the runnable is posted, because the hide path relies on
		// them.
		this.customViewCallback = viewCallback;
		this.customView = paramView;

        // The listener receives this client, so it can reach the activity and the custom view.
        this.customView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
		applyImmersiveMode(paramView);

		this.activity.runOnUiThread(new ShowCustomViewRunnable(this, paramView));
	}
}
