package app.res.ids;

import com.dortatix.diagnostics.R;

/**
 * The drawable resources that the code names through this class.
 */
public final class DrawableIds {
    public static final int guideme_menu_rounded_badge = R.drawable.guideme_menu_rounded_badge;
}
