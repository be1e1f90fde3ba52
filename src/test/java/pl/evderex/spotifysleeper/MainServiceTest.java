/*
 * Runs MainService and MainActivity together under Robolectric and checks the countdown from
 * outside: the notification's text and actions, the music stream volume, audio focus, stopSelf,
 * unbinding and the activity's digits. start stores a time in seconds, registers the service for
 * binding, launches the activity and taps its button, so every test reaches the service by the
 * path a user takes. idle then advances the paused main looper and the clock by the given
 * milliseconds. setUp supplies an accelerometer and a known music volume of 3, which the fade and
 * shake tests measure against.
 */
package pl.evderex.spotifysleeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.evderex.spotifysleeper.MainActivityTest.keyboard;
import static pl.evderex.spotifysleeper.MainActivityTest.launch;
import static pl.evderex.spotifysleeper.MainActivityTest.press;
import static pl.evderex.spotifysleeper.MainActivityTest.serviceForBinding;
import static pl.evderex.spotifysleeper.MainActivityTest.shown;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    final App app = (App) RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * A shadow-made sensor, since Robolectric's SensorManager lists none until one is added in
     * setUp.
     */
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    ServiceController<MainService> service;
    ActivityController<MainActivity> screen;
    MainActivity activity;

    @Before
    public void setUp() {
        shadowOf(sensors).addSensor(accelerometer);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    }

    /** A timer of the given seconds started from the floating button, with the service bound. */
    void start(int seconds) {
        preferences.edit().putInt("Time", seconds * 1000).commit();
        service = serviceForBinding(app);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        press(activity, R.id.fab);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Notification notification() {
        // The service posts its notification under this id, and after destroy the lookup gives
        // null.
        return shadowOf(notifications).getNotification(2134);
    }

    String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** Delivers the notification action as Android delivers its PendingIntent. */
    void tapAction(int index) {
        // Robolectric does not fire PendingIntents, so the intent saved in the action's
        // PendingIntent is sent to the service as a start command.
        service.withIntent(shadowOf(notification().actions[index].actionIntent).getSavedIntent())
                .startCommand(0, 1);
    }

    void shake(float z) {
        // Sends a reading with x and y at zero and z as given to every listener registered on the
        // sensor manager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, z}).build());
    }

    @Test
    public void countdownUpdatesTheNotificationAndTheBoundActivity() {
        // 3723 seconds is 1 hour, 2 minutes and 3 seconds, and the notification pads hours to two
        // digits where the screen shows one.
        start(3723);
        assertEquals("Sleep Timer", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dismiss", notification().actions[0].title.toString());
        assertEquals("Stop Music", notification().actions[1].title.toString());
        assertEquals("01:02:03", notificationText());

        idle(2500);

        // Two seconds are off after 2.5 seconds, on the notification and the bound activity alike.
        assertEquals("01:02:01", notificationText());
        assertEquals("1:02:01", shown(activity));
    }

    @Test
    public void timerEndFadesTheVolumeOutPausesTheMusicAndPutsTheVolumeBack() {
        start(1);
        // A one-second timer has run out within 2.4 seconds: the notification announces the fade
        // and the first step has taken the volume from 3 to 2, while the keypad stays hidden.
        idle(2400);
        assertEquals("Turning audio off...", notificationText());
        assertEquals(2, volume());
        assertEquals(View.GONE, keyboard(activity));

        idle(4500);
        // By 6.9 seconds the volume reaches 0, the service has requested full audio focus, which
        // makes other players lose theirs, and it has stopped itself and let the activity unbind
        // and show the keypad.
        assertEquals(0, volume());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(View.VISIBLE, keyboard(activity));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        idle(1000);
        // A second later the volume is back to the 3 it had before the fade.
        assertEquals(3, volume());
        service.destroy();
        // Destroying the service takes its notification down and clears the app's countdown flag.
        assertNull(notification());
        assertFalse(app.isCountingDown());
    }

    @Test
    public void volumeStaysOffWhenVolumeBackIsOff() {
        preferences.edit().putBoolean("volume_back", false).commit();
        start(1);
        idle(10000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, volume());
    }

    @Test
    public void dismissStopsTheServiceAndResetsTheBoundActivity() {
        start(5);
        idle(2000);

        // Action 0 is Dismiss.
        tapAction(0);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(app.isCountingDown());
        assertEquals(View.VISIBLE, keyboard(activity));
        // The screen shows the chosen five seconds again, not the three left.
        assertEquals("0:00:05", shown(activity));
        idle(10000);
        // Dismiss ends the countdown before any fade, so the volume never leaves 3.
        assertEquals(3, volume());
    }

    @Test
    public void stopMusicStartsTheFadeOutAtOnce() {
        start(600);

        // Action 1, Stop Music, starts the fade at once, and 0.3 seconds later the first step has
        // taken the volume to 2.
        tapAction(1);
        idle(300);

        assertEquals("Turning audio off...", notificationText());
        assertEquals(2, volume());
    }

    @Test
    public void shakeMidFadePutsTheVolumeBackAndRestartsTheCountdown() {
        start(5);
        tapAction(1);
        idle(300);
        assertEquals(2, volume());

        // A z reading of 13.2 counts as a shake while 12.9 in the next test does not, so the
        // threshold lies between them.
        shake(13.2f);
        idle(1500);

        assertEquals(3, volume());
        // The shake restores the volume and restarts from the full five seconds, so 2.5 seconds
        // later the screen shows 0:00:03.
        assertEquals("00:00:05", notificationText());
        idle(2500);
        assertEquals("0:00:03", shown(activity));
    }

    @Test
    public void shakeIsIgnoredBelowTheThresholdWhenOffOrWithinASecond() {
        start(10);
        idle(3000);
        // 10 seconds minus 3 leave 00:00:07, and a reading of 12.9 does not reset it.
        shake(12.9f);
        idle(300);
        assertEquals("00:00:07", notificationText());

        preferences.edit().putBoolean("shake_to_reset", false).commit();
        // Turning shake_to_reset off after the start still takes effect, so even a strong reading
        // changes nothing.
        shake(20);
        idle(300);
        assertEquals("00:00:07", notificationText());

        preferences.edit().putBoolean("shake_to_reset", true).commit();
        shake(20);
        idle(600);
        // With the switch back on, the timer returns to 10 seconds.
        assertEquals("00:00:10", notificationText());
        // A second shake 0.6 seconds later is ignored, so 1.6 seconds after the first reset the
        // timer shows 9 seconds, not 10.
        shake(20);
        idle(1000);
        assertEquals("00:00:09", notificationText());
    }

    @Test
    public void activityStartedWhileCountingDownBindsAgainAndFollowsTheTicks() {
        start(600);
        // Pausing and stopping the first screen unbinds it, which is the one unbound connection
        // counted below.
        screen.pause().stop();
        idle(5000);

        MainActivity again = launch();
        idle(1500);

        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(View.GONE, keyboard(again));
        assertEquals(R.drawable.ic_stop_black_24dp, MainActivityTest.icon(again));
        // 600 seconds less 6.5 elapsed leaves 593.5, and the new screen shows 0:09:54 and the stop
        // icon with the keypad hidden.
        assertEquals("0:09:54", shown(again));
    }
}
