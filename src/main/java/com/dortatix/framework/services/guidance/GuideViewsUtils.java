package com.dortatix.framework.services.guidance;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.common.util.log.Logger;
import app.res.ids.ViewIds;

/**
 * Class with useful static functions to use with guide views.
 */
public class GuideViewsUtils {

    /**
     * Pull the view to screen if needed.
     *
     * @param node
     *            AccessibilityNodeInfo (except a parent node).
     *
     * @return True if succeeded, False otherwise.
     */
    public static boolean bringNodeToScreen(AccessibilityNodeInfo node) {
        // Tries ACTION_SHOW_ON_SCREEN on the node, which needs API 23; otherwise it recurses
        // depth-first through the children and stops at the first child that succeeds.
        if (node == null) {
            return false;
        }

        /* Attempt to bring the node to screen if supported. */
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN)) {
            return node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId());
        }

        /*
         * Couldn't bring to screen, Let's try a child view that might contain
         * the information.
         */
        for (int i = 0; i < node.getChildCount(); i++) {
            if (bringNodeToScreen(node.getChild(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Eliminate view from view window.
     *
     * @param context
     *            Context to get the WindowManager.
     *
     * @param viewToEliminate
     *            View to eliminate.
     *
     * @return Always null.
     */
    public static View eliminateView(Context context, View viewToEliminate) {

        // Returns null in every path so callers can clear their reference in one assignment. A
        // view that is not attached is logged and left alone.
        try {
            WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

            if (windowManager != null && viewToEliminate != null && viewToEliminate.isAttachedToWindow()) {

                windowManager.removeView(viewToEliminate);
                return null;
            }

            Logger.logError("Failed to eliminate view: "
                    + (viewToEliminate != null ? viewToEliminate.getId() : "view is null"));

        } catch (Exception e) {
            Logger.logError("[GuideViewsUtils] (eliminateView) failed to remove view " + e);
        }

        return null;
    }

    public static void expandCollapseMenu(View menuView, boolean shouldExpand) {
        if (menuView == null) {
            return;
        }

        try {

            // Expanding hides the collapsed half and shows the expanded container; collapsing does
            // the reverse. A missing id throws inside the try and is only logged.
            View collapsedHalf = menuView.findViewById(ViewIds.guideme_menu_collapse_view);

            View expandedView = menuView.findViewById(ViewIds.guideme_menu_expanded_container);

            collapsedHalf.setVisibility(shouldExpand ? View.GONE : View.VISIBLE);

            expandedView.setVisibility(shouldExpand ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            Logger.logError("[GuideViewsUtils] (expandCollapseMenu) Exception: " + e);
        }

    }

    /**
     * Get usable screen size.
     *
     * @param context
     *            Context to get the WindowManager.
     *
     * @return The application usable point size.
     */
    public static Point getAppUsableScreenSize(Context context) {
        // Gives the display size without system decorations such as the navigation bar, unlike
        // getRealScreenSize.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Get bounds of node.
     *
     * @param node
     *            AccessibilitNodeInfo to work on.
     *
     * @param getBoundsFromParent
     *            flag to determine if we want to get bounds from parent or
     *            current node.
     *
     * @return The screen bounds in pixels (rect).
     */
    public static Rect getBoundsOfNode(AccessibilityNodeInfo node, boolean getBoundsFromParent) {

        Rect boundRect = new Rect();

        try {

            if (node == null) {
                Logger.logDebug("[GuideViewsUtils] (getBoundsOfNode) node is null");
                return boundRect;
            }

            /* In case we need to get the node bounds from parent. */
            if (getBoundsFromParent && node.getParent() != null) {
                node.getParent().getBoundsInScreen(boundRect);
            } else {
                node.getBoundsInScreen(boundRect);
            }

        } catch (Exception e) {
            Logger.logError("[GuideViewsUtils] (getBoundsOfNode) Exception: " + e);
        }

        return boundRect;
    }

    /**
     * Get layout parameters for floating view.
     *
     * @param context
     *            Context to work on.
     *
     * @param height
     *            Which height to use for the view.
     *
     * @param isSetPosToTop
     *            True places the view near the bottom of the screen, False
     *            near the top.
     *
     * @return Layout parameters for the floating view.
     */
    public static WindowManager.LayoutParams getFloatingViewLayoutParams(Context context, int height,
            boolean isSetPosToTop) {

        // An accessibility overlay that never takes focus, so touches and keys still reach the app
        // underneath.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.TOP | Gravity.END;

        layoutParams.x = 0;

        final double BOTTOM_HEIGHT_RATIO = 0.70;
        final double TOP_HEIGHT_RATIO = 0.2;

        int screenHeight = getScreenHeight(context);

        // With a true flag, y is measured from the top as 70% of the screen height minus the view
        // height; with false it is 20% plus the height. On a 2000 px screen and a 100 px view that
        // gives y of 1300 or 500.
        layoutParams.y = isSetPosToTop ? (int) (BOTTOM_HEIGHT_RATIO * screenHeight) - height
                : (int) (TOP_HEIGHT_RATIO * screenHeight) + height;

        return layoutParams;
    }

    /**
     * Get linear layout params for size.
     *
     * @param width
     *            width of the layout.
     *
     * @param height
     *            height of the layout.
     *
     * @return Layout parameters require for the given size.
     */
    public static LinearLayout.LayoutParams getLayoutParamsForSize(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Get navigation bar size.
     *
     * @param context
     *            Context to work on.
     *
     * @return The point of the navigation bar.
     */
    public static Point getNavigationBarSize(Context context) {
        // Width is checked before height, so a right-side bar wins if both dimensions differ. For
        // a usable 1080x2200 on a real 1080x2340 screen this returns 1080x140.
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Get real screen size.
     *
     * @param context
     *            Context to get the WindowManager.
     *
     * @return The screen point size.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        display.getRealSize(size);

        return size;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

        // Returns 0 when no WindowManager is available; callers that divide by this value must
        // allow for zero.
        int height = 0;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            height = metrics.heightPixels;
        }

        return height;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

        int width = 0;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            width = metrics.widthPixels;
        }

        return width;
    }

    /**
     * Get the higher view of 2.
     *
     * @param view1
     *            first view to check.
     *
     * @param view2
     *            second view to check.
     *
     * @return The higher view object.
     */
    public static View getTheHighestView(View view1, View view2) {

        // Both views are required; on equal heights view2 is returned.
        if ((view1 == null) || (view2 == null)) {
            throw new NullPointerException();
        }

        return (view1.getHeight() > view2.getHeight()) ? view1 : view2;
    }

    public static void hideFocusedArea(FrameLayout guideViewContainer) {

        if (guideViewContainer != null) {
            // Assumes the container holds both ids; a missing child throws a NullPointerException
            // here, since nothing catches it.
            RelativeLayout focusedAreaLayout = guideViewContainer.findViewById(ViewIds.focusedAreaLayout);
            focusedAreaLayout.setVisibility(View.GONE);
            RelativeLayout centerLayout = guideViewContainer.findViewById(ViewIds.centerLayout);
            centerLayout.setVisibility(View.GONE);
        }
    }

    public static boolean isFocusedAreaInTop(Context context, int focusedAreaTop, int bounds) {
        // top 60% of screen
        final double FOCUSED_POINT_RATIO = 0.60;

        // The area counts as top when its bottom edge lies above 60% of the screen height: 300 +
        // 200 on a 1000 px screen gives 0.5, so true. A zero screen height makes the ratio
        // infinite or NaN, so the result is false.
        int bottomLine = focusedAreaTop + bounds;

        return ((float) bottomLine / ((float) getScreenHeight(context)) < FOCUSED_POINT_RATIO);
    }

    /**
     * Check if rect position is in the right side of the screen.
     *
     * @param context
     *            Context to work with.
     *
     * @param rect
     *            Rect to check his position.
     *
     * @return True if in right of screen, False otherwise.
     */
    public static boolean isRectPositionInRight(Context context, Rect rect) {

        int screenWidth = getScreenWidth(context);

        // Uses integer halving, so a rect centred exactly on the midpoint counts as left.
        return (rect.centerX() > (screenWidth / 2));
    }

    public static boolean isViewHoldsSwitch(AccessibilityNodeInfo node, String nodeText) {
        if ((nodeText == null) || (node == null)) {
            return false;
        }

        for (AccessibilityNodeInfo currNode : node.findAccessibilityNodeInfosByText(nodeText)) {
            // True if any node matching the text is exactly android.widget.Switch by class name;
            // subclasses do not match.
            if (Switch.class.getName().equalsIgnoreCase(currNode.getClassName().toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the layout should be set to MATCH PARENT according to the logic:
     * forceMaxWidth overrides all other layout requirements; centered, right
     * aligned or blank, and tightly wrapped text use WRAP CONTENT; otherwise
     * text which occupies at least 75% of the screen is MATCH PARENT.
     *
     * @param isTextCentered
     *            Flag to check if text is centered.
     *
     * @param isTextAlignedRightOrBlank
     *            flag to check if text is aligned right or blank.
     *
     * @param isTextTightWrapContent
     *            flag to check if text is aligned to wrap.
     *
     * @param forceMaxLayoutWidth
     *            flag to check if we force max layout width.
     *
     * @param layoutWidth
     *            current layout width.
     *
     * @param screenWidth
     *            current screen width.
     *
     * @return True if layout is need to match parent, False otherwise.
     */
    public static boolean isWidthMatchParentRequired(boolean isTextCentered, boolean isTextAlignedRightOrBlank,
            boolean isTextTightWrapContent, boolean forceMaxLayoutWidth, int layoutWidth, int screenWidth) {

        // The checks run in priority order: forcing max width wins over the centred, tight-wrap
        // and right-or-blank cases.
        if (forceMaxLayoutWidth) {
            return true;
        }
        if (isTextCentered) {
            return false;
        }
        if (isTextTightWrapContent) {
            return false;
        }
        if (isTextAlignedRightOrBlank) {
            return false;
        }

        /* if here, use the 75% rule. */
        return !(screenWidth > 0) || !(((float) layoutWidth / screenWidth) < 0.75);
    }

    /**
     * Reorder the view to front according to layout params.
     *
     * @param activityContext
     *            context of the activity.
     *
     * @param viewToAttach
     *            view to attach.
     *
     * @param viewLayoutParams
     *            layout parameters to use.
     */
    public static void reorderViewToFront(Context activityContext, View viewToAttach,
            WindowManager.LayoutParams viewLayoutParams) {
        // Removing the view and adding it back puts it on top of the other overlay windows. Only
        // views already attached are touched.
        try {

            WindowManager windowManager = ((WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE));

            if (windowManager != null && viewToAttach != null && viewToAttach.isAttachedToWindow()) {

                windowManager.removeView(viewToAttach);

                if (viewLayoutParams != null) {
                    viewToAttach.setLayoutParams(viewLayoutParams);
                }

                windowManager.addView(viewToAttach, viewToAttach.getLayoutParams());
            }

        } catch (Exception e) {
            Logger.logError("[GuideViewsUtils] (reorderViewToFront) failed to handle view " + e);
        }
    }

    /**
     * Set the position of the focused area or the center view : We have 2
     * scenarios: the focused area is in the top of the screen, or it is in the
     * bottom. focused area must be above the center of the screen. the center
     * view must be under the focus area.
     *
     * @param viewWithFocusedArea
     *            LinearLayout object to set the position.
     *
     * @param isFocusedAreaInTop
     *            Should be the focused area in top.
     */
    public static void setFocusedAreaPositionInLayout(LinearLayout viewWithFocusedArea, boolean isFocusedAreaInTop) {

        if (viewWithFocusedArea == null) {
            return;
        }

        int childCount = viewWithFocusedArea.getChildCount();
        if (childCount > 0) {
            View firstView = viewWithFocusedArea.getChildAt(0);

            // The first child's tag gives the current order. The children are reversed only when
            // that order disagrees with the flag, so repeated calls are idempotent. A child
            // without a tag throws here.
            if ("focusedArea".equalsIgnoreCase(firstView.getTag().toString())) {

                if (isFocusedAreaInTop) {
                    View[] views = new View[childCount];

                    for (int i = 0; i < childCount; ++i) {
                        views[i] = viewWithFocusedArea.getChildAt(i);
                    }

                    viewWithFocusedArea.removeAllViews();
                    for (int i = childCount - 1; i >= 0; --i) {
                        viewWithFocusedArea.addView(views[i]);
                    }
                }

            } else if ("center".equalsIgnoreCase(firstView.getTag().toString())) {

                if (!isFocusedAreaInTop) {
                    View[] views = new View[childCount];

                    for (int i = 0; i < childCount; ++i) {
                        views[i] = viewWithFocusedArea.getChildAt(i);
                    }

                    viewWithFocusedArea.removeAllViews();
                    for (int i = childCount - 1; i >= 0; --i) {
                        viewWithFocusedArea.addView(views[i]);
                    }
                }
            }
        }
    }

    public static void setMenuPosition(View menuView, WindowManager.LayoutParams layoutParams) {
        if ((menuView == null) || (layoutParams == null)) {
            return;
        }

        menuView.setLayoutParams(layoutParams);
    }

    public static void setViewParams(View view, String text, int textSize, String textColor, String buttonColor,
            Typeface font) {

        try {

            /* Update the button background color. */
            if (view instanceof Button) {
                // Only Button views get the background colour. An invalid colour string makes
                // parseColor throw, which skips the remaining updates, and the failure is only
                // logged.
                view.setBackgroundColor(Color.parseColor(buttonColor));
            }

            /* Update the view params. */
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
                ((TextView) view).setTextColor(Color.parseColor(textColor));
                ((TextView) view).setTextSize(textSize);

                /* Set the font if available. */
                if (font != null) {
                    ((TextView) view).setTypeface(font);
                }
            }

        } catch (Exception e) {
            Logger.logError("[GuideViewsUtils] (setViewParams) failed to set view params: " + e);
        }
    }

    public static void updateMenuInstructions(View menuView, String instructions) {
        if (menuView == null) {
            return;
        }

        try {
            ((TextView) menuView.findViewById(ViewIds.guideme_menu_collapsed_instructions)).setText(instructions);

        } catch (Exception e) {
            Logger.logError("[GuideViewsUtils] (updateMenuInstructions) Exception: " + e);
        }
    }

}
