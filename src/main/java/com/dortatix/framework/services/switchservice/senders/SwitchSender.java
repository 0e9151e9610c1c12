package com.dortatix.framework.services.switchservice.senders;

import app.res.ids.promise.Promise;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *
 * This class represent sender in data switcher.
 * The usge flow is:
 *  1. initSender(promise, meta, targetPort);
 *  2. run the sender
 *
 **/

public abstract class SwitchSender implements Runnable {

    /**
     * Must be called before the sender is run; the run method uses the promise, meta and port
     * stored here.
     */
    public abstract void initSender(Promise mPromiseOuter, JSONObject meta, int targetPort);

    public abstract void setPromise(String event, Promise promise);

    public abstract Promise getNextItem(final int count, JSONObject meta);

    public abstract int getCount();

    public abstract JSONArray getItemCount();

}
