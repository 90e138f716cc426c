/*
 * Static helpers for theme attribute values and screen size. resolveColor is the base lookup that
 * contrastOf builds on. themeStyle and getThemeWrapper together let a caller find a style named by
 * a theme attribute and apply it to a context.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen and theme lookups shared by the screens and widgets.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute such as colorPrimary holds. */
    public static int resolveColor(Context context, int attr) {
        // Asks for a single attribute, so its value is at index 0; a theme that lacks the
        // attribute yields black.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, Color.BLACK);
        // The TypedArray must be recycled once read; the colour is copied out before that.
        values.recycle();
        return color;
    }

    /** The style that a theme attribute names, or 0 when the theme has none. */
    public static int themeStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows a reference to the final resource; when the attribute is
        // absent, resolveAttribute returns false and 0 is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The returned context layers styleRes over the given context's theme; views inflated from it
     * pick up that style.
     */
    public static Context getThemeWrapper(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The colour of text and icons on the themed surface. */
    public static int contrastOf(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** A dimmed form of the colour, for a control that is off. */
    public static int tint(Context themed, int color) {
        // Keeps the RGB bits and sets alpha to 0x80, about half opacity: 0xFF2196F3 becomes
        // 0x802196F3.
        return (color & 0x00FFFFFF) | 0x80000000;
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the same in either orientation, so a device counts as a tablet
        // in portrait and in landscape alike.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // Pixel width in the current orientation, so it changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
