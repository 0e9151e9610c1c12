/*
 * Maps androidx lifecycle events to fixed action strings and hands each one, wrapped in an Intent,
 * to the LocalBroadcastManager of the held application context; events outside the three mapped
 * ones produce nothing.
 */
package com.dortatix.sdk;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import internal.sdk.lifecycle.ContextHolder;

// Re-sends pause, resume and destroy lifecycle events as local broadcasts.
public class AppLifecycleHandler$1 implements LifecycleEventObserver {
    /**
     * Set once by the constructor; its appContext is what LocalBroadcastManager.getInstance is
     * given on each event.
     */
    public final ContextHolder context;

    public AppLifecycleHandler$1(ContextHolder holder) {
        this.context = holder;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        String action = null;
        // Compares enum constant names case-insensitively, so ON_CREATE, ON_START, ON_STOP and
        // ON_ANY fall through with action still null.
        if (event.name().equalsIgnoreCase("ON_PAUSE")) {
            action = "com.dortatix.action.onPause";
        } else if (event.name().equalsIgnoreCase("ON_RESUME")) {
            action = "com.dortatix.action.onResume";
        } else if (event.name().equalsIgnoreCase("ON_DESTROY")) {
            action = "com.dortatix.action.onDestroy";
        }

        // Skips unmapped events, so for example ON_STOP builds no Intent.
        if (action != null) {
            // A new Intent with only the action and no extras is built per event.
            LocalBroadcastManager.getInstance(this.context.appContext).c(new Intent(action));
        }

    }
}
