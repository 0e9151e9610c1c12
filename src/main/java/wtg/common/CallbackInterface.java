package wtg.common;

import java.io.Serializable;

/**
 * Handed to the transfer screen as an intent extra; the screen reports each transfer's stats
 * (a JSON object as text) through it.
 */
public interface CallbackInterface extends Serializable {
    void onStats(String stats);
}
