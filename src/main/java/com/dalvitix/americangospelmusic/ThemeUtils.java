/*
 * Static helpers that read a resource or a colour from the theme, and derive contrast and blend
 * colours from packed ARGB ints.
 */
package com.dalvitix.americangospelmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours taken from the theme. */
public class ThemeUtils {

    /** The resource id the theme attribute points to, 0 if the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; a value written
        // inline in the theme has resourceId 0 even though the attribute resolved.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /** The primary colour of the given theme or style, 0 if it has none. */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorPrimary});
        try {
            // The default 0 is transparent black, returned when the style has no colorPrimary.
            return a.getColor(0, 0);
        } finally {
            // recycle in finally gives the TypedArray back even if getColor throws.
            a.recycle();
        }
    }

    /** Black on a light colour, white on a dark one. */
    public static int getContrastColor(int color) {
        // Alpha is ignored. Example: pure yellow (255,255,0) gives (76.2 + 149.7) / 255 ≈ 0.886,
        // so black; pure blue gives 0.114, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The two colours mixed half and half, channel by channel. */
    public static int blendColors(int color1, int color2) {
        // Integer division truncates, so 0xFF blended with 0x00 gives 0x7F (127) in that channel.
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2, (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2, (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
