/*
 * Runs the app on the desktop. main puts its arguments in a system property and runs the start
 * test through JUnitCore. That test opens the local file host, launches the package's launcher
 * activity under Robolectric and prints every visible non-empty text in its window. When arguments
 * were given, it clicks the first list row or text view whose text equals them, then launches and
 * prints the activity this starts, or prints the action and data when the intent names no
 * component. open must create host before the first launch, which calls it.
 */
package com.ixlerel.dev921865.app1029735;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts the app in its host: launches the manifest's launcher activity under Robolectric, with its
 * services running and the stand-in for the example.com hosts (stubs/) serving their files, and
 * prints what its screen shows, on a screen tall enough for every row. Given an entry's text as arguments, it then chooses that entry and prints
 * what it starts. Run by the README's start command; surefire does not run it as a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class Start {

    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, which reads this property.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore gives the test no other way to receive arguments; for example, the arguments A
        // and B become "A B", and no arguments give the empty string, which skips choosing.
        System.setProperty("start.entry", String.join(" ", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 1 when any failure occurred, after every failure's trace has been printed
        // to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Static because open and launch are static; it is created once in open and used by every
     * later launch.
     */
    private static Host host;

    @Test
    public void start() throws Exception {
        // Serves the files under stubs/hosts, relative to the working directory, and is the JVM's
        // HTTP proxy for the whole run; try-with-resources closes it and clears the proxy even
        // when open throws.
        try (ExampleHosts exampleHosts = new ExampleHosts(new File("stubs/hosts"))) {
            open();
        }
    }

    private static void open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        // The intent comes from the manifest's launcher entry; launch needs it to name a
        // component, because it loads that class by name.
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String entry = System.getProperty("start.entry", "");
        if (entry.isEmpty()) {
            return;
        }
        // Searched from the decor view so that list rows and text views anywhere on the screen can
        // match; no match throws an AssertionError, which fails the run.
        if (!choose(activity.getWindow().getDecorView(), entry)) {
            throw new AssertionError("no entry " + entry);
        }
        host.run();
        // Robolectric records the activities the app starts instead of starting them; this takes
        // the first one queued, or null when the click started none.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            System.out.println("nothing started");
        } else if (started.getComponent() != null) {
            launch(started);
        } else {
            System.out.println("started: " + started.getAction() + " " + started.getData());
        }
    }

    static Activity launch(Intent intent) throws ClassNotFoundException {
        // Throws ClassCastException when the component is not an Activity subclass, and
        // NullPointerException when the intent has no component.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        host.run();
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
        return activity;
    }

    static void print(View view) {
        // An invisible or gone view is skipped together with all of its children, so hidden rows
        // and panels print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static boolean choose(View view, String text) {
        // Only rows that are laid out as children can match, and only when the row itself is a
        // TextView.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row instanceof TextView && text.contentEquals(((TextView) row).getText())) {
                    // Child indexes count from the first visible row: child 2 with first visible
                    // position 5 is adapter position 7, the position the item-click listener
                    // receives.
                    int position = list.getFirstVisiblePosition() + i;
                    // Returns true only when the list has an item-click listener to call.
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            }
        } else if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        // Depth-first: the first matching view in child order wins, and later views with the same
        // text are never clicked.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (choose(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
