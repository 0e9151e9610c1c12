package com.dortatix.mceiotraceagent.diagnostics;

import org.json.JSONObject;

/**
 * Gets the option the user chose for a question asked by DiagnosticsProxy.askUser; its "id" tells
 * which option it was. Called on the main thread.
 */
public interface ResponseCallback {
    void onResponse(JSONObject response);
}
