package app.res.ids;

import com.dortatix.diagnostics.R;

/**
 * The layout resources that the code names through this class.
 */
public final class LayoutIds {
    public static final int activity_diagnostics_preview = R.layout.activity_diagnostics_preview;
    public static final int activity_guide_me = R.layout.activity_guide_me;
    public static final int alert_dialog_guideme = R.layout.alert_dialog_guideme;
    public static final int expandable_menu_guide_me = R.layout.expandable_menu_guide_me;
    public static final int guideme_next_button_layout = R.layout.guideme_next_button_layout;
}
