package lib.tasks.monitor;

/**
 * Marks a point the battery history reader passes. Its only caller uses no result of it, so a
 * mark does nothing.
 */
public class Tracker {
    private static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void track() {
    }
}
