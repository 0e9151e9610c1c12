package app.view.gesture;

import android.content.Context;
import android.view.GestureDetector;

/**
 * Holds the platform gesture detector that turns a screen's touch events into gestures for the
 * given listener; the screen hands each event to gestureDetector.
 */
public class TouchDetector {
    public GestureDetector gestureDetector;

    public TouchDetector(Context context, GestureDetector.OnGestureListener listener) {
        gestureDetector = new GestureDetector(context, listener);
    }
}
