/*
 * Drives MainActivity under Robolectric through its keypad, floating button and menu, checking the
 * five digit views, the keypad's visibility, the button's icon, the stored "Time" preference,
 * service start, bind and unbind calls, and the analytics log lines. The static helpers are shared
 * with MainServiceTest: press clicks views and then drains the main looper, and serviceForBinding
 * has to run before the button starts a timer so the activity's bindService gets a live
 * MainService binder. Tests that bind read App.isCountingDown to see whether the app believes a
 * countdown runs.
 */
package pl.evderex.spotifysleeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The cast relies on Robolectric creating the manifest's application class, which has to be
     * App.
     */
    final App app = (App) RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    static MainActivity launch() {
        // setup takes the activity through create, start, resume and first layout, so its views
        // are ready for findViewById.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the five digits show, as h:mm:ss. */
    static String shown(MainActivity activity) {
        // Hours take one digit and minutes and seconds two each, so ten minutes reads "0:10:00".
        return text(activity, R.id.time_hours) + ":" + text(activity, R.id.time_minutes1)
                + text(activity, R.id.time_minutes2) + ":" + text(activity, R.id.time_seconds1)
                + text(activity, R.id.time_seconds2);
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    static void press(MainActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        // Clicks may post work to the main looper, which stays paused in Robolectric tests until
        // idled, so the helper drains it before callers assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int keyboard(MainActivity activity) {
        return activity.findViewById(R.id.keyboard).getVisibility();
    }

    static int icon(MainActivity activity) {
        ImageView fab = activity.findViewById(R.id.fab);
        // Compares by the resource id the drawable was created from, since the drawables
        // themselves have no simple equality.
        return shadowOf(fab.getDrawable()).getCreatedFromResId();
    }

    /** The events given to analytics, one a line. */
    static String analytics() {
        StringBuilder events = new StringBuilder();
        // The FirebaseAnalytics stub writes each event to Log under this tag, and ShadowLog
        // records it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }

    /** Creates MainService and hands its binder to bindService, as Android does. */
    static ServiceController<MainService> serviceForBinding(App app) {
        // Only onCreate runs here, since Robolectric records the activity's startService call
        // without running onStartCommand.
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        // Registered before any tap on the button, so the connection the activity gets carries
        // this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), controller.get().onBind(null));
        return controller;
    }

    @Test
    public void launchShowsTheKeypadAndTenMinutesWhenNoTimeIsStored() {
        MainActivity activity = launch();

        assertEquals("Choose Time", activity.getSupportActionBar().getTitle());
        // With no "Time" stored, the screen falls back to ten minutes and opens ready for input.
        assertEquals("0:10:00", shown(activity));
        assertEquals(View.VISIBLE, keyboard(activity));
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(activity));
    }

    @Test
    public void keypadShiftsDigitsInAndDeleteShiftsThemOut() {
        MainActivity activity = launch();
        View fab = activity.findViewById(R.id.fab);

        // Each delete shifts the digits right and brings a zero in on the left, so four presses
        // clear 0:10:00, and a zero time hides the start button.
        press(activity, R.id.del, R.id.del, R.id.del, R.id.del);
        assertEquals("0:00:00", shown(activity));
        assertEquals(View.GONE, fab.getVisibility());

        // Digits enter on the right and push the rest left, so with five places, typing 123456
        // drops the 1 and shows 2:34:56.
        press(activity, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six);
        assertEquals("2:34:56", shown(activity));
        assertEquals(View.VISIBLE, fab.getVisibility());

        // Typing 7890 pushes out 2345 and gives 6:78:90, and the delete then shifts right to
        // 0:67:89, so a digit pushed out is not brought back and minutes or seconds above 59 stay
        // as typed.
        press(activity, R.id.seven, R.id.eight, R.id.nine, R.id.zero, R.id.del);
        assertEquals("0:67:89", shown(activity));
    }

    @Test
    public void startStoresTheTimeStartsTheServiceAndHidesTheKeypad() {
        MainActivity activity = launch();
        serviceForBinding(app);
        press(activity, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.fab);

        // The chosen 1:23:45 is 3600 + 23*60 + 45 = 5025 seconds, stored in milliseconds as
        // 5025000.
        assertEquals(5025000, preferences.getInt("Time", 0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(View.GONE, keyboard(activity));
        assertEquals(R.drawable.ic_stop_black_24dp, icon(activity));
        assertTrue(app.isCountingDown());
        assertTrue(analytics().contains("Timer Start (Fab)"));
    }

    @Test
    public void stopFromTheButtonStopsTheServiceAndShowsTheLastChosenTime() {
        // A stored time replaces the ten-minute default at launch.
        preferences.edit().putInt("Time", 5025000).commit();
        MainActivity activity = launch();
        assertEquals("1:23:45", shown(activity));
        serviceForBinding(app);
        press(activity, R.id.fab);
        // 3.5 seconds of running take three seconds off the shown time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("1:23:42", shown(activity));

        // The same button now stops, its icon being the stop drawable while a countdown runs.
        press(activity, R.id.fab);

        assertEquals(MainService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(View.VISIBLE, keyboard(activity));
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(activity));
        // The screen returns to the time stored at start, not to the remaining 1:23:42.
        assertEquals("1:23:45", shown(activity));
        assertFalse(app.isCountingDown());
        assertTrue(analytics().contains("Timer Stop (Fab)"));

        // On a new screen, a quick second tap, before the connection arrives, stops the timer
        // too. Robolectric delivers the connection even after unbinding, which Android does not,
        // so the looper stays paused here.
        MainActivity again = launch();
        again.findViewById(R.id.fab).performClick();
        again.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, keyboard(again));
        assertFalse(app.isCountingDown());
    }

    @Test
    public void settingsMenuOpensTheSwitchesThatTheServiceReads() {
        MainActivity activity = launch();
        // The settings item only starts SettingsActivity, so the test builds that activity from
        // the captured intent itself.
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        PreferenceActivity settings = (PreferenceActivity) Robolectric
                .buildActivity(SettingsActivity.class, intent).setup().get();
        SwitchPreference shake = (SwitchPreference) settings.findPreference("shake_to_reset");
        SwitchPreference volumeBack = (SwitchPreference) settings.findPreference("volume_back");
        // Both switches start checked when nothing is stored.
        assertTrue(shake.isChecked());
        assertTrue(volumeBack.isChecked());

        ListView list = settings.getListView();
        // The shadow list has no items until populateItems fills it from the adapter, and position
        // 1 is the volume_back switch, as the asserts below show.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);

        assertFalse(volumeBack.isChecked());
        assertFalse(preferences.getBoolean("volume_back", true));
        // Toggling one switch leaves the other key as it was.
        assertTrue(preferences.getBoolean("shake_to_reset", false));
    }
}
