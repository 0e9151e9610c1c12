package app.res.ids;

import com.dortatix.diagnostics.R;

/**
 * The style resources that the code names through this class.
 */
public final class Styles {
    public static final int Theme_AppCompat_DayNight_Dialog_Alert = R.style.Theme_AppCompat_DayNight_Dialog_Alert;
}
