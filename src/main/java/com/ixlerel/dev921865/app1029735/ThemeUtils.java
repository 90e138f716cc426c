package com.ixlerel.dev921865.app1029735;

import android.content.Context;

/**
 * Screen and theme lookups shared by the screens and widgets.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
