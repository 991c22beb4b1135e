/*
 * Reads display settings from the current theme once, at construction, passing false or 0 as the
 * default for each attribute, and records the screen density from the display metrics.
 */
package app.config;

import theme.ThemeBoolReader;
import theme.ThemeIntReader;

import android.content.Context;

import com.example.sriapp.R;

public final class DisplayConfig {
    /**
     * Math.round of 5.1000000000000005 gives the long 5, so after the cast this constant is the
     * int 5.
     */
    public static final int BASE_VALUE = (int) Math.round(5.1000000000000005);
    public final boolean enabled;
    public final int columnCount;
    public final int rowCount;
    public final int padding;
    public final float density;

    public DisplayConfig(Context context) {
        this.enabled = ThemeBoolReader.read(context, R.attr.displayEnabled, false);
        this.columnCount = ThemeIntReader.read(context, R.attr.displayColumns, 0);
        this.rowCount = ThemeIntReader.read(context, R.attr.displayRows, 0);
        this.padding = ThemeIntReader.read(context, R.attr.displayPadding, 0);
        // Density is a scale factor from the display metrics. For example, 2.0 means two physical
        // pixels per density-independent pixel.
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
