package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launcherOpensHomeWithAnEntryPerScreenAndThePlayLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The list is taken as the first child of the content view, so the home layout must keep
        // it there.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int screens = MainActivity.SCREENS.length;
        // There is one row more than there are screens; the extra last row is the store link.
        assertEquals(screens + 1, list.getAdapter().getCount());
        for (int i = 0; i < screens; i++) {
            assertEquals(home.getString(MainActivity.SCREEN_TITLES[i]), list.getAdapter().getItem(i));
            // getNextStartedActivity takes each started intent off the queue, so each pass of the
            // loop sees only the activity that its own click started.
            list.performItemClick(null, i, i);
            assertEquals(MainActivity.SCREENS[i].getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(home.getString(R.string.Googleplay_1606502683_2df6e3217e_title), list.getAdapter().getItem(screens));
        list.performItemClick(null, screens, screens);
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Only the scheme of the link is checked, not the rest of it.
        assertTrue(market.getDataString().startsWith("market://"));
    }
}
