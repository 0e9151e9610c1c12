package app.res.ids;

import com.dortatix.diagnostics.R;

/**
 * The layout resources that the code names through this class.
 */
public final class LayoutIds {
    public static final int activity_diagnostics_preview = R.layout.activity_diagnostics_preview;
}
