package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {

    private static final String PACKAGE = "com.ixlerel.dev921865.app1029735";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With checking on, startActivity throws ActivityNotFoundException when no installed
        // activity matches the intent, so a link that nothing can open is not recorded as started.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /** Lets an app on the device open links of the given scheme. */
    private void installViewer(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The viewer's names are built from the scheme, so removing it later needs the same names:
        // "viewer.market" and "viewer.market.View".
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private Uri opened() {
        // Runs a new store entry each time and returns the data of the next started activity, or
        // null when nothing was started.
        new Googleplay_1606502683_2df6e3217e().runIntent(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void playStoreAppTakesTheMarketLinkElseTheWebLinkOpens() {
        installViewer("market");
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), opened());

        // Removing the market viewer leaves http as the only scheme that resolves.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("viewer.market", "viewer.market.View"));
        installViewer("http");
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE), opened());
    }

    @Test
    public void noAppForEitherLinkShowsTheToast() {
        assertNull(opened());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonDeviceOpensTheAmazonStore() {
        ShadowBuild.setManufacturer("Amazon");
        installViewer("amzn");
        assertEquals(Uri.parse("amzn://apps/android?p=" + PACKAGE), opened());
        // For an id of the form "dev?id=123", getAmazonId returns an empty string.
        assertEquals("", MarketLauncher.getAmazonId("dev?id=123"));
    }

    @Test
    public void samsungDeviceOpensTheGalaxyStoreOnlyForAnApp() {
        ShadowBuild.setManufacturer("samsung");
        installViewer("samsungapps");
        assertEquals(Uri.parse("samsungapps://ProductDetail/" + PACKAGE), opened());
        // For a developer-page id, getSamsungId returns null, so a Samsung link is made only for
        // an app.
        assertNull(MarketLauncher.getSamsungId(activity, "developer?id=someone"));
    }
}
