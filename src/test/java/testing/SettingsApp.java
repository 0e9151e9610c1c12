package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatix.framework.services.guidance.InternalAccessibilityService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

/**
 * The phone's Settings app, which answers android.settings.SETTINGS: a screen of rows (the sample
 * guide's entries among them), each of which opens its own screen of rows. While the guide's
 * accessibility service is on, Android tells it of each screen shown (window state changed, the
 * screen's nodes its active window) and of each row tapped (view clicked, with the row's text).
 */
public class SettingsApp extends Activity {
    private static final String PACKAGE = "com.android.settings";
    private static final String[] ROWS = {"Connections", "Data usage", "Mobile data", "Display", "Battery"};
    /** The guide's accessibility service, once the user has switched it on. */
    static InternalAccessibilityService service;

    /** Finds nodes by text in the nodes of a screen, as Android searches a window's nodes. */
    @Implements(AccessibilityNodeInfo.class)
    public static class NodeSearch extends ShadowAccessibilityNodeInfo {
        @RealObject
        AccessibilityNodeInfo real;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            if (real.getText() != null && real.getText().toString().toLowerCase().contains(text.toLowerCase())) {
                found.add(real);
            }
            for (int i = 0; i < real.getChildCount(); i++) {
                found.addAll(real.getChild(i).findAccessibilityNodeInfosByText(text));
            }
            return found;
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String name : ROWS) {
            LinearLayout row = new LinearLayout(this);
            row.setPadding(40, 30, 40, 30);
            TextView label = new TextView(this);
            label.setText(name);
            label.setTextSize(20);
            row.addView(label);
            row.setOnClickListener(view -> {
                deliver(AccessibilityEvent.TYPE_VIEW_CLICKED, name);
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            });
            list.addView(row);
        }
        setContentView(list);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused && service != null) {
            shadowOf(service).setRootInActiveWindow(node(getWindow().getDecorView()));
            deliver(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null);
        }
    }

    /** Android hands the accessibility service, if on, an event from the Settings app. */
    private static void deliver(int type, String text) {
        if (service == null) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(PACKAGE);
        event.setClassName(PACKAGE + ".Settings");
        if (text != null) {
            event.getText().add(text);
        }
        service.onAccessibilityEvent(event);
    }

    /** The node of a view on the screen, with the nodes of the views under it. */
    private static AccessibilityNodeInfo node(View view) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(view.getClass().getName());
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        node.setBoundsInScreen(new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()));
        if (view instanceof TextView) {
            node.setText(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shadowOf(node).addChild(node(((ViewGroup) view).getChildAt(i)));
        }
        return node;
    }
}
