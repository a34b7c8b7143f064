/*
 * Asks the package manager for the app's launcher activities and builds each one with the same
 * launcher intent Android would send. It runs the host, then reads the title and every entry of
 * the tracks list view. Each activity is torn down and the host run again before the next one is
 * built.
 */
package com.draderen.queendailyoffical;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start in its host: launches each launcher activity as Android would, lets it load its
 * playlist, and prints the screen's title and tracks. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        final Host host = new Host();
        // Limiting the query to the app's own package keeps activities of other packages out of
        // the loop.
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (final ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            final Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            // The class is loaded from the resolved name, hence the unchecked cast; setup takes
            // the activity through create, start and resume.
            final ActivityController<Activity> screen = Robolectric.buildActivity(
                    (Class<Activity>)Class.forName(info.activityInfo.name), intent).setup();
            host.run();
            System.out.println(screen.get().getTitle());
            final ListView tracks = screen.get().findViewById(R.id.tracks);
            for (int i = 0; i < tracks.getCount(); i++) {
                // Each entry is cast to AudioItem, so anything else in the tracks list makes this
                // throw ClassCastException.
                final AudioItem item = (AudioItem)tracks.getItemAtPosition(i);
                System.out.println("  " + item.title + " - " + item.description + " <" + item.uri + ">");
            }
            screen.pause().stop().destroy();
            // The host runs again after teardown, before the next launcher activity is built.
            host.run();
        }
    }
}
