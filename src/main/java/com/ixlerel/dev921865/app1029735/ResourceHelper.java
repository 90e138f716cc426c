/*
 * Gives the app's display name, read from its label resource or else loaded through
 * PackageManager.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Context;

/**
 * The app's name, which the share text uses when there is no track to name.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * A non-zero resource id is read through getString; 0 falls back to the label that
     * PackageManager loads for the application.
     */
    public static String getAppName(Context context, int labelRes) {
        return labelRes != 0 ? context.getString(labelRes)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
