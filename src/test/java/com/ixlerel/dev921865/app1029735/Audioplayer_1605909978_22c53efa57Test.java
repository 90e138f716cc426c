/*
 * Runs every inherited podcast-screen check on the studio screen, with the screen class and slug
 * as its only settings.
 */
package com.ixlerel.dev921865.app1029735;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1605909978_22c53efa57Test extends ExpandableScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audioplayer_1605909978_22c53efa57.class;
    }

    @Override
    String slug() {
        return "studio";
    }
}
