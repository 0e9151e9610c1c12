package app.sdk.flow;

import com.dortatix.diagnostics.R;

/**
 * Layouts of the web-app host.
 */
public final class LayoutResources {
    public static final int activity_app = R.layout.activity_app;
}
