/*
 * Finds the app's launcher activity through the package manager's launch intent, brings it up with
 * setup(), lets the host run, and prints its title and visible views. When an entry index is
 * given, the click only records the intent it would start. That recorded intent is then turned
 * into a second activity by loading its component class and building it the same way. print walks
 * the view tree depth first and writes one line per toolbar menu item, adapter item or text view.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the home screen as the device would and prints what it shows; with
 * -Dentry=N it taps entry N and prints the screen that opens.
 * Run with: mvn -B -q test -Dtest=StartApp [-Dentry=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // host.run() and printing.
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        host.run();
        print(home);
        String entry = System.getProperty("entry");
        if (entry != null) {
            // A value that is not an integer throws NumberFormatException and fails the run.
            int n = Integer.parseInt(entry);
            ((ListView) home.findViewById(R.id.screens)).performItemClick(null, n, n);
            // Robolectric records the intent the click listener starts instead of launching it, so
            // this expects the click to have started an activity.
            Intent next = shadowOf(home).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            host.run();
            print(screen);
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getTitle());
        // The walk starts at the content frame with a two-space indent.
        print(activity.findViewById(android.R.id.content), "  ");
    }

    /**
     * Invisible and gone views are skipped along with their whole subtree. Children are printed at
     * the same indent, so the output is flat rather than nested.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Menu items are printed first, and the Toolbar's own children are then walked by the
        // ViewGroup branch below.
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println(indent + "[menu] " + menu.getItem(i).getTitle());
            }
        }
        // For adapter views the adapter items are printed using their toString, and the child row
        // views are not walked.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + i + ": " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
