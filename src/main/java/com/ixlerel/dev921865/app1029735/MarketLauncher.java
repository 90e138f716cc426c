/*
 * Helps open app store links. isAmazon and isSamsung check the device maker, and getAmazonId and
 * getSamsungId rewrite a Play path into those stores' forms. openLink views a primary URI, falls
 * back to a second one, and shows a toast when neither can be shown.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links: tells which store the device uses and turns a Google Play path such as
 * {@code details?id=<package>} into the Amazon or Samsung store's form.
 */
public final class MarketLauncher {

    private static final String DETAILS = "details?id=";
    private static final String SEARCH = "search?q=";

    private MarketLauncher() {
    }

    /** Amazon's devices have no Google Play; their store is Amazon's. */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon form of a Play path, or "" when Amazon has none for it. */
    public static String getAmazonId(String link) {
        // For example, details?id=com.example.app becomes android?p=com.example.app, and
        // search?q=music becomes android?s=music.
        if (link.startsWith(DETAILS)) {
            return "android?p=" + link.substring(DETAILS.length());
        }
        if (link.startsWith(SEARCH)) {
            return "android?s=" + link.substring(SEARCH.length());
        }
        return "";
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Galaxy Store link of an app's Play path, or null for any other path. */
    public static String getSamsungId(Context context, String link) {
        return link.startsWith(DETAILS) ? "samsungapps://ProductDetail/" + link.substring(DETAILS.length()) : null;
    }

    /** Views primaryUri, else fallbackUri when no app takes the first; tells the user when neither opens. */
    public static void openLink(Context context, String primaryUri, String fallbackUri) {
        // Only ActivityNotFoundException leads to the fallback; any other exception from
        // startActivity propagates to the caller.
        try {
            view(context, primaryUri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
