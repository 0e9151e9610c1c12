package com.dortatix.diagnostics.DisplayTests.DisplayUtils;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Toast;

import com.dortatix.diagnostics.DisplayTests.GestureSwipeTestActivity;

/**
 * The swipe test's gesture listener. A fling that neither starts nor ends in the button row marks
 * its direction in GestureSwipeTestActivity.mSwipeArr (0 left, 1 right, 2 up, 3 down) and toasts
 * that direction's message, or the finish message once all four are done.
 */
public class GestureDetector extends android.view.GestureDetector.SimpleOnGestureListener {
    public static Toast toast;

    private final Context context;
    private final int buttonsTop;
    private final int buttonsBottom;

    public GestureDetector(Context context, int buttonsTop, int buttonsHeight) {
        this.context = context;
        this.buttonsTop = buttonsTop;
        this.buttonsBottom = buttonsTop + buttonsHeight;
    }

    private boolean inButtons(MotionEvent e) {
        return e.getY() >= buttonsTop && e.getY() <= buttonsBottom;
    }

    public boolean DoneTest(boolean[] swipeArr) {
        for (boolean swiped : swipeArr) {
            if (!swiped) return false;
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        if (start == null || inButtons(start) || inButtons(end)) return false;
        float dx = end.getX() - start.getX();
        float dy = end.getY() - start.getY();
        int direction = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy < 0 ? 2 : 3);
        boolean[] swiped = GestureSwipeTestActivity.mSwipeArr;
        if (swiped[direction]) return true;
        swiped[direction] = true;
        String text = DoneTest(swiped) ? GestureSwipeTestActivity.finish : GestureSwipeTestActivity.swiped_directions[direction];
        if (toast != null) toast.cancel();
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        GestureSwipeTestActivity.SetSwipeText(text);
        return true;
    }
}
