/*
 * Reads colours and resource ids out of theme attributes and derives new colours from them: a
 * contrasting black or white, and an even blend of two colours.
 */
package com.GalreNia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the current theme and of themes that its attributes name.
 */
public class ThemeUtils {
    /**
     * The colour an attribute of the context's theme holds, or 0 when it has none.
     */
    public static int resolveColor(Context context, int attrResId) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrResId});
        try {
            // Index 0 is the only attribute asked for, and the recycle in finally returns the
            // array even when getColor throws.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource an attribute of the context's theme points to, or 0 when it has none.
     */
    public static int resolveResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // yields the final resource id.
        return (context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0);
    }

    /**
     * The primary colour with the given theme applied over the context's own.
     */
    public static int getThemeColor(Context context, int themeResId) {
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on the given colour.
     */
    public static int getContrastColor(int color) {
        // Weighted luminance scaled to 0..1; for example pure red (255, 0, 0) gives 0.299, which
        // is not above 0.5, so white is returned.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5 ? Color.BLACK : Color.WHITE);
    }

    /**
     * The colour halfway between the two.
     */
    public static int blendColors(int first, int second) {
        // Each channel, alpha included, is averaged with integer division, so 255 and 0 give 127.
        return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2,
                (Color.red(first) + Color.red(second)) / 2,
                (Color.green(first) + Color.green(second)) / 2,
                (Color.blue(first) + Color.blue(second)) / 2);
    }
}
