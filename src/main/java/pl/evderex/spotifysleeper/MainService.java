/*
 * Background service that runs the sleep countdown and then fades music out. onCreate reads the
 * saved time, posts a notification with Dismiss and Stop Music actions, listens to the
 * accelerometer and starts mainLoop on a Handler taken from DataModel. Each loop pass switches on
 * the Timer's state: while running it reports remaining time to the bound activity and the
 * notification; at zero it moves to sleeping, where fadeOut lowers the music volume one step per
 * pass and finally takes audio focus and stops the service. A shake or notification action
 * replaces the Timer with the result of reset, goSleep or stop, and the next pass acts on the new
 * state.
 */
package pl.evderex.spotifysleeper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import pl.evderex.spotifysleeper.Data.DataModel;
import pl.evderex.spotifysleeper.Data.Timer;

public class MainService extends Service implements SensorEventListener {


    /**
     * After an accepted shake, further shakes within this many milliseconds are ignored.
     */
    private static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 1000;
    /**
     * Compared against the acceleration magnitude minus gravity, so only movement beyond resting
     * counts.
     */
    private static final float SHAKE_THRESHOLD = 3.25f; // m/S**2 (magic number)
    /**
     * Base period of mainLoop; the sleeping state adds 1250 ms, giving 1,500 ms between volume
     * steps.
     */
    private static final long LOOP_TIME = 250;

    /**
     * Null when no activity is attached; isBound tests this field, not the actual binding.
     */
    ServiceCallbacks serviceCallbacks;
    public SharedPreferences sharedPreferences;


    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private SensorManager mSensorManager;

    /**
     * Fixed notification id, so every notify replaces the same notification and cancel removes it.
     */
    private int NOTIFICATION = 2134;
    /**
     * Both are sampled on every running pass; volume is then counted down by fadeOut, while
     * volumeDefault keeps the level to restore.
     */
    private int volume, volumeDefault;
    private Notification.Builder notificationBuidler;
    /**
     * Starts at 0, so the first shake after start passes the time check.
     */
    private long mLastShakeTime;
    private Timer timer;
    private Handler handler;
    private App app;
    private FirebaseAnalytics mFirebaseAnalytics;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        app = (App) getApplication();
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Must run before startActionAfterDelay, which updates the notification through
        // notificationBuidler.
        showNotification();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Example: the default 600,000 ms becomes 600,900 ms, so the first display, which floors
        // to whole seconds, shows 00:10:00 rather than 00:09:59.
        long time = sharedPreferences.getInt("Time", 10 * 60 * 1000) + 900;

        mSensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
        Sensor mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);

        audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
        // Shared Handler from DataModel; mainLoop and the delayed volume restore are posted on it.
        handler = DataModel.getDataModel().getHandler();
        timer = new Timer(time);

        // The Timer must exist before this call, since the loop reads its state at once.
        startActionAfterDelay();

    }

    @Override
    public void onDestroy() {
        notificationManager.cancel(NOTIFICATION);

        mSensorManager.unregisterListener(this);

        // mainLoop stops reposting itself only when it finds the STOPING state.
        timer = timer.stop();
        app.setCountingDown(false);
        // Releases the audio focus that shush requested.
        audioManager.abandonAudioFocus(focusListener);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Handles notification actions delivered through onStartCommand. Dismiss asks a bound activity
     * to stop and unbind, clears the flag, logs the remaining time and stops timer and service;
     * Stop Music only puts the timer to sleep, so the next loop pass starts fading.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        // onStartCommand only passes intents with a non-null action, so this call cannot meet a
        // null action.
        if (action.equalsIgnoreCase(DataModel.ACTION_DISMISS)) {

            if (isBound()) serviceCallbacks.unBind();

            app.setCountingDown(false);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Timer Stop (notification)");
            bundle.putLong("value", timer.getRemainingTime());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            timer = timer.stop();
            stopSelf();
        } else if (action.equalsIgnoreCase(DataModel.ACTION_STOP)) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Timer Sleep (notification)");
            bundle.putLong("value", timer.getRemainingTime());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            timer = timer.goSleep();
        }
    }

    boolean isBound() {
        return serviceCallbacks != null;
    }

    private void showNotification() {

        CharSequence text = "Sleep Timer";

        Intent dismissIntent = new Intent(this, MainService.class);
        dismissIntent.setAction(DataModel.ACTION_DISMISS);

        // Both service PendingIntents use request code 0, but their different actions keep them
        // distinct.
        PendingIntent piDismiss = PendingIntent.getService(this, 0, dismissIntent, 0);

        Intent snoozeIntent = new Intent(this, MainService.class);
        snoozeIntent.setAction(DataModel.ACTION_STOP);

        PendingIntent piSnooze = PendingIntent.getService(this, 0, snoozeIntent, 0);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);


        notificationBuidler = new Notification.Builder(this);
        // The delete intent is the dismiss intent, so swiping the notification away acts like
        // pressing Dismiss.
        notificationBuidler.setSmallIcon(R.drawable.icon_app_40)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(text)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text))
                .addAction(R.drawable.ic_stop_black_24dp, "Dismiss",
                        piDismiss)
                .addAction(R.drawable.ic_volume_off_black_24dp, "Stop Music",
                        piSnooze)
                .setDeleteIntent(piDismiss)
                .build();


        notificationManager.notify(NOTIFICATION, notificationBuidler.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service; the initial startService from
        // the activity has no action and is ignored here.
        if (intent != null && intent.getAction() != null) {
            handleIntent(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            long curTime = System.currentTimeMillis();

            if ((curTime - mLastShakeTime) > MIN_TIME_BETWEEN_SHAKES_MILLISECS) {

                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // At rest the magnitude is about 9.81 m/s², giving roughly 0; a shake must push it
                // above about 13.06 m/s².
                double acceleration = Math.sqrt(Math.pow(x, 2) +
                        Math.pow(y, 2) +
                        Math.pow(z, 2)) - SensorManager.GRAVITY_EARTH;

                // The shake_to_reset preference defaults to true when unset.
                if (acceleration > SHAKE_THRESHOLD && sharedPreferences.getBoolean("shake_to_reset", true)) {

                    mLastShakeTime = curTime;

                    // The loop's RESETTING case then restores the volume and restarts the
                    // countdown.
                    timer = timer.reset();

                }
            }
        }
    }


    /**
     * Called once per sleeping loop pass. Example: at volume 5 the first five calls set 4, 3, 2,
     * 1, 0 and the sixth finishes, about 7.5 s after the first.
     */
    void fadeOut() {

        if (volume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --volume, 0);
        } else {
            // Requesting audio focus takes it from the app that is playing.
            shush();

            if (isBound()) serviceCallbacks.unBind();

            boolean volumeBack = sharedPreferences.getBoolean("volume_back", true);

            // Restores the level captured during the last running pass one second later, if the
            // volume_back preference (default true) is on.
            if (volumeBack)
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeDefault, 0);
                    }
                }, 1000);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Timer Stop (natural)");
            bundle.putLong("value", timer.getOrginalTime());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            timer = timer.stop();
            stopSelf();

        }

    }

    /**
     * Ignores focus changes; the same instance must be passed to abandonAudioFocus in onDestroy.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };

    private void shush() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    Runnable mainLoop = new Runnable() {

        public long delay = 0;

        public void run() {
            // Reset each pass so only the sleeping case lengthens the next delay.
            delay = 0;

            switch (timer.getState()) {
                case RESETTING:
                    // Puts back the volume in case a fade had already lowered it before the shake.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeDefault, 0);
                    timer = timer.start();
                    updateShownTime(timer.getRemainingTime());
                    break;
                case STOPING:

                    // Returns without reposting, which ends the loop.
                    return;
                case RUNNING:

                    // Sampled every pass, so volume changes made during the countdown become the
                    // fade's starting point.
                    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volumeDefault = volume;

                    updateShownTime(timer.getRemainingTime());
                    // At zero or below the timer goes to sleep, and fading begins on the next
                    // pass.
                    if (timer.getRemainingTime() <= 0)
                        timer = timer.goSleep();
                    break;
                case SLEEPING:

                    notificationSleep();
                    // Makes each fade step 250 + 1250 = 1,500 ms apart.
                    delay = 1250;
                    fadeOut();
                    break;

            }
            handler.postDelayed(this, LOOP_TIME + delay);
        }
    };

    /**
     * Replaces the countdown text; it is rewritten on every sleeping pass.
     */
    public void notificationSleep() {
        notificationBuidler.setContentText("Turning audio off...")
                .setStyle(new Notification.BigTextStyle()
                        .bigText("Turning audio off..."));
        notificationManager.notify(NOTIFICATION, notificationBuidler.build());
    }

    void startActionAfterDelay() {

        timer = timer.start();
        updateShownTime(timer.getRemainingTime());
        // The first pass runs synchronously here; later passes are posted on the handler.
        mainLoop.run();

    }

    /**
     * Sends remaining time to a bound activity and writes it into the notification, e.g. 5,025,000
     * ms becomes "01:23:45".
     */
    private void updateShownTime(long millisUntilFinished) {
        if (isBound())
            serviceCallbacks.onTick(millisUntilFinished);

        NumberFormat f = new DecimalFormat("00");
        long hour = (millisUntilFinished / (1000 * 60 * 60) % 24);
        long min = (millisUntilFinished / (1000 * 60) % 60);
        long sec = (millisUntilFinished / (1000) % 60);
        String text = f.format(hour) + ":" + f.format(min) + ":" + f.format(sec);
        notificationBuidler.setContentText(text)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text));
        notificationManager.notify(NOTIFICATION, notificationBuidler.build());
    }


    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    /**
     * Implemented by MainActivity: onTick gets remaining milliseconds, unBind asks it to stop and
     * unbind the service.
     */
    interface ServiceCallbacks {
        void onTick(long millisUntilFinished);

        void unBind();
    }

    /**
     * Local binder that hands clients in the same process a direct reference to this service.
     */
    class LocalBinder extends Binder {
        MainService getService() {
            // Return this instance of MainService so clients can call public methods
            return MainService.this;
        }
    }

}
