/*
 * Replaces ShadowActivity's handling of managed dialogs with the framework's own code in Activity.
 * showDialog, dismissDialog and removeDialog are routed through a reflector whose @Direct methods
 * call the real Activity implementations on the real object, so dialogs are prepared on every show
 * and hidden when removed. The shadow applies only where a test's Robolectric configuration names
 * it.
 */
package com.ixlerel.dev921865.app1029735;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets an activity's managed dialogs work as on a device: Robolectric's own prepares a dialog only
 * when it is made and leaves a removed one showing.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        // The one-argument form passes null as the arguments, so both forms take the same real
        // path.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, activity).removeDialog(id);
    }
}
