/*
 * Launches the app's launcher activity under Robolectric and prints what the first screen shows,
 * asserting nothing. Host creates the services and idles the loopers until the playlist list has
 * rows. The list is then laid out so its rows exist as views. The output is the action bar title
 * in brackets, one line per visible row with its title and description, and the player's track
 * title with its current and total time.
 */
package com.dm.alanwalkermp3fulloffline;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the manifest's launcher activity in the Robolectric host
 * and prints what a person would see on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The launch intent only names the component, so the class is loaded by that name and
        // checked to be an Activity before Robolectric builds it.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitForRows(list);
        // Until the list is laid out it has no child views, so the loop below would print nothing.
        Host.layOut(list);

        System.out.println("[" + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + "]");
        // Only rows that fit the 480 by 800 layout are children, so rows further down the playlist
        // are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println(text(activity.getWindow().getDecorView(), R.id.track_title) + "   "
                + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
