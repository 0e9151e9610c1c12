package com.dortatix.diagnostics;

/**
 * Takes what a test's code threw (see MCERunnable); TestLibraryActivity reports it as the result.
 */
public interface DiagnosticsTestThrowableHandler {
    void handleThrowable(Throwable e);
}
