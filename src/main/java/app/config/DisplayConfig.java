package app.config;

import theme.ThemeBoolReader;
import theme.ThemeIntReader;

import android.content.Context;

public final class DisplayConfig {
    public static final int BASE_VALUE = (int) Math.round(5.1000000000000005);
    public final boolean enabled;
    public final int columnCount;
    public final int rowCount;
    public final int padding;
    public final float density;

    public DisplayConfig(Context context) {
        this.enabled = ThemeBoolReader.read(context, 2130903458, false);
        this.columnCount = ThemeIntReader.read(context, 2130903457, 0);
        this.rowCount = ThemeIntReader.read(context, 2130903456, 0);
        this.padding = ThemeIntReader.read(context, 2130903331, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
