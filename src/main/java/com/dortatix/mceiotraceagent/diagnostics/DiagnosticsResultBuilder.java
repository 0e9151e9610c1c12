package com.dortatix.mceiotraceagent.diagnostics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Builds a test's result: {"result": "pass" | "fail" | "aborted" | "canceled", "reason": ...,
 * and any other values a test adds}.
 */
public class DiagnosticsResultBuilder {
    public enum Results { PASS, FAIL, ABORTED, CANCELED }

    private final JSONObject result = new JSONObject();

    public DiagnosticsResultBuilder result(Results value) {
        return safePut("result", value.name().toLowerCase(Locale.ROOT));
    }

    public DiagnosticsResultBuilder reason(String reason) {
        return safePut("reason", reason);
    }

    /** A value JSON cannot hold (NaN, infinity) is left out. */
    public DiagnosticsResultBuilder safePut(String key, Object value) {
        try {
            result.put(key, value);
        } catch (JSONException e) {
            // left out
        }
        return this;
    }

    public JSONObject build() {
        return result;
    }
}
