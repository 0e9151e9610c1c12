package de.melverel.xtransfer;

/** What the engine callbacks ask of the X-Transfer screen. */
public interface UiListener {
    void enableLocation();
}
