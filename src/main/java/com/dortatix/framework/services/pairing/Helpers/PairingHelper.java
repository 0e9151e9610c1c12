/*
 * Defines the contract for a pairing helper, which takes a context and service name, then
 * initializes, registers listeners, connects, disconnects and reports status, each asynchronously
 * through a Promise.
 */
package com.dortatix.framework.services.pairing.Helpers;

import android.content.Context;

import app.res.ids.promise.Promise;

import org.json.JSONObject;

public interface PairingHelper {

    void setContext(Context c);
    void setServiceName(String serviceName);
    String getHelperName();
    Promise initialize();
    Promise registerListener(JSONObject conf);
    Promise connect(JSONObject config);
    Promise disconnect();
    Promise getStatus();
}
