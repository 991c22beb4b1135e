/*
 * Reads one integer theme attribute, or fallback when it is unset; the TypedArray is recycled in
 * finally even if reading throws.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;

public final class ThemeIntReader {
    public static int read(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getInt(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
