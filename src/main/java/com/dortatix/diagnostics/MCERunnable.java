package com.dortatix.diagnostics;

/**
 * A test's Runnable: whatever mce_run throws goes to the throwable handler (when there is one)
 * instead of ending the thread or the app.
 */
public abstract class MCERunnable implements Runnable {
    private final DiagnosticsTestThrowableHandler handler;

    public MCERunnable(DiagnosticsTestThrowableHandler handler) {
        this.handler = handler;
    }

    public abstract void mce_run();

    @Override
    public void run() {
        try {
            mce_run();
        } catch (Throwable e) {
            if (handler != null) handler.handleThrowable(e);
        }
    }
}
