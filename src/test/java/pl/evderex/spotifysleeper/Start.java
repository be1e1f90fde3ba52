/*
 * Finds the launcher activity through the package manager's launch intent for the app's own
 * package, builds it with that intent, and prints its title and digits.
 */
package pl.evderex.spotifysleeper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example, not a test: does the launcher's part under Robolectric (the App and the
 * manifest's launcher activity created as Android creates them) and prints what the screen shows.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast to MainActivity holds only while it is the manifest's launcher, and
        // MainActivityTest.shown needs its digit views.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Time:  " + MainActivityTest.shown(activity));
    }
}
