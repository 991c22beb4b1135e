package app.config;

import theme.ThemeBoolReader;
import theme.ThemeIntReader;

import android.content.Context;

public final class DisplayConfig {
    public static final int BASE_VALUE;
    public final boolean enabled;
    public final int columnCount;
    public final int rowCount;
    public final int padding;
    public final float density;

    public DisplayConfig(Context context) {
        boolean flag = ThemeBoolReader.read(context, 2130903458, false);
        int columns = ThemeIntReader.read(context, 2130903457, 0);
        int rows = ThemeIntReader.read(context, 2130903456, 0);
        int pad = ThemeIntReader.read(context, 2130903331, 0);
        float density = context.getResources().getDisplayMetrics().density;

        this.enabled = flag;
        this.columnCount = columns;
        this.rowCount = rows;
        this.padding = pad;
        this.density = density;
    }

    static {
        BASE_VALUE = (int) Math.round(5.1000000000000005);
    }
}
