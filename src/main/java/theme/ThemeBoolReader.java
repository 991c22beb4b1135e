/*
 * Reads one boolean theme attribute, or fallback when it is unset; the TypedArray is recycled in
 * finally even if reading throws.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;

public final class ThemeBoolReader {
    public static boolean read(Context context, int attr, boolean fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getBoolean(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
