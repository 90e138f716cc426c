/*
 * Runs every podcast-screen check on the evening screen, where shares() returns false so that the
 * inherited tests expect no sharing option.
 */
package com.ixlerel.dev921865.app1029735;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1605909976_c921b316c3Test extends ExpandableScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audioplayer_1605909976_c921b316c3.class;
    }

    @Override
    String slug() {
        return "evening";
    }

    /** Sharing is off by the screen's own settings. */
    @Override
    boolean shares() {
        return false;
    }
}
