package com.dortatix.mceiotraceagent.diagnostics;

/**
 * Hears one kind of event of a diagnostics session (see DiagnosticsEvents); it is called on the
 * main thread.
 */
public interface EventHandler {
    void onEvent(Object event);
}
