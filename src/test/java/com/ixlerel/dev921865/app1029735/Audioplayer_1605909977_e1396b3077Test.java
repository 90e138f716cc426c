/*
 * Runs every inherited podcast-screen check on the weekend screen, with the screen class and slug
 * as its only settings.
 */
package com.ixlerel.dev921865.app1029735;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1605909977_e1396b3077Test extends ExpandableScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audioplayer_1605909977_e1396b3077.class;
    }

    @Override
    String slug() {
        return "weekend";
    }
}
