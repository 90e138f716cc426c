/*
 * Keeps a screen's ad container hidden. loadContentAd only sets a non-null container to GONE, and
 * onActivityRestart does nothing, so screens can call both at any time.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the screens' ad calls lead to. No ad service is part of this
 * build, so no ad is loaded: the ad container stays hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
