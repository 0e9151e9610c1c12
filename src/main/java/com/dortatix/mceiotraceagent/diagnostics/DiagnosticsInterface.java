package com.dortatix.mceiotraceagent.diagnostics;

import org.json.JSONObject;

/**
 * A test screen as its DiagnosticsProxy drives it; each call comes on the main thread.
 */
public interface DiagnosticsInterface {
    void onTestStart(JSONObject parameters);

    void onTestCancel();

    void onTestCancelBackKey();
}
