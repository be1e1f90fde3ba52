/*
 * Screen for entering a sleep-timer length and starting or stopping it. Digit buttons shift values
 * into a five-digit array shown as H:MM:SS. The play button saves the time in milliseconds to the
 * default SharedPreferences under "Time", then starts and binds MainService, which reads that
 * value when it is created. While bound, the service pushes remaining time through onTick and asks
 * the activity to tear down through unBind. The App counting-down flag, not mBound, decides the
 * play/stop toggle and whether onStart rebinds.
 */
package pl.evderex.spotifysleeper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity implements MainService.ServiceCallbacks {

    MainService mService;
    /**
     * Set true right after each bindService call, before the connection arrives, so onStop and
     * stopMainService can unbind even if mService is still null.
     */
    boolean mBound = false;
    private App app;
    private FirebaseAnalytics mFirebaseAnalytics;
    private LinearLayout keyboard;
    private FloatingActionButton fab;
    private TextView minutes1, minutes2, seconds1, seconds2, hours;
    /**
     * Digits in display order: hours, minute tens, minute ones, second tens, second ones; each
     * stays in 0..9, so minutes and seconds fields can reach 99.
     */
    private int[] numbers = new int[5];
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to MainService, cast the IBinder and get the MainService instance
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            mService = binder.getService();
            // Registers this activity to receive tick and tear-down calls; onStop and
            // stopMainService set this back to null.
            mService.setCallbacks(MainActivity.this);
            mBound = true;
            app.setCountingDown(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only clears the flag; mService keeps its old reference.
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (App) getApplication();
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = 0;
        }

        getSupportActionBar().setTitle("Choose Time");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor kept for the activity's life; it writes the chosen time that MainService
        // reads when it is created.
        editor = sharedPreferences.edit();

        initUI();
    }

    private void initUI() {
        keyboard = findViewById(R.id.keyboard);
        fab = findViewById(R.id.fab);
        hours = findViewById(R.id.time_hours);
        minutes1 = findViewById(R.id.time_minutes1);
        minutes2 = findViewById(R.id.time_minutes2);
        seconds1 = findViewById(R.id.time_seconds1);
        seconds2 = findViewById(R.id.time_seconds2);

        Button one = findViewById(R.id.one);
        Button two = findViewById(R.id.two);
        Button three = findViewById(R.id.three);
        Button four = findViewById(R.id.four);
        Button five = findViewById(R.id.five);
        Button six = findViewById(R.id.six);
        Button seven = findViewById(R.id.seven);
        Button eight = findViewById(R.id.eight);
        Button nine = findViewById(R.id.nine);
        Button zero = findViewById(R.id.zero);

        ImageButton del = findViewById(R.id.del);

        // Every digit button, here through zero, pushes its value in from the right through
        // addNumber.
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(1);
            }
        });

        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(2);
            }
        });

        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(3);
            }
        });

        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(4);
            }
        });

        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(5);
            }
        });

        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(6);
            }
        });

        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(7);
            }
        });

        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(8);
            }
        });

        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(9);
            }
        });

        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(0);
            }
        });

        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNumber();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle follows the app-wide flag, so it still works after the activity was
                // recreated while the service kept running.
                if (!app.isCountingDown()) {
                    fab.setImageResource(R.drawable.ic_stop_black_24dp);
                    keyboard.setVisibility(View.GONE);

                    // commit writes synchronously, so the saved time is in place before
                    // startService triggers the service's onCreate read.
                    int timerTime = arrayToMilliseconds();

                    editor.putInt("Time", timerTime);
                    editor.commit();

                    Intent intent = new Intent(MainActivity.this, MainService.class);
                    // Started as well as bound, so the service keeps running when onStop unbinds;
                    // it is destroyed only once stopped and with no bindings left.
                    startService(intent);
                    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                    mBound = true;

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Timer Start (Fab)");
                    bundle.putInt("value", timerTime);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    app.setCountingDown(true);

                } else {
                    // stopService alone leaves the service alive while this activity is still
                    // bound; stopMainService then unbinds it.
                    stopService(new Intent(MainActivity.this, MainService.class));
                    stopMainService();

                    app.setCountingDown(false);
                }

            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // A running countdown gets rebound so ticks resume on screen; otherwise the keyboard
        // returns with the last saved time.
        if (app.isCountingDown()) {

            Intent intent = new Intent(MainActivity.this, MainService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
            keyboard.setVisibility(View.GONE);

        } else {
            keyboard.setVisibility(View.VISIBLE);
            fab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            setDefaultTime();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Callbacks are cleared before unbinding so the service stops calling into a stopped
        // activity.
        if (mBound) {
            if (mService != null) mService.setCallbacks(null);
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        onStart();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Shifts digits one place right and zeroes the hours digit, e.g. [1,2,3,4,5] becomes
     * [0,1,2,3,4], showing 0:12:34.
     */
    private void deleteNumber() {
        for (int i = numbers.length - 1; i > 0; i--) {
            numbers[i] = numbers[i - 1];
        }
        numbers[0] = 0;

        updateNumbers();
    }

    /**
     * Shifts digits one place left, dropping the hours digit, and puts the new digit last, e.g.
     * [0,0,0,1,2] plus 3 becomes [0,0,1,2,3], showing 0:01:23.
     */
    void addNumber(int number) {
        for (int i = 0; i < numbers.length - 1; i++) {
            numbers[i] = numbers[i + 1];
        }
        numbers[numbers.length - 1] = number;
        updateNumbers();
    }

    private void updateNumbers() {
        // Digits are never negative, so a zero sum means all are zero; hiding the button then
        // prevents starting a zero-length timer.
        if (numbers[0] + numbers[1] + numbers[2] + numbers[3] + numbers[4] == 0)
            fab.hide();
        else
            fab.show();

        hours.setText("" + numbers[0]);
        minutes1.setText("" + numbers[1]);
        minutes2.setText("" + numbers[2]);
        seconds1.setText("" + numbers[3]);
        seconds2.setText("" + numbers[4]);
    }

    /**
     * Example: [1,2,3,4,5] is 3,600,000 + 23 × 60,000 + 45 × 1,000 = 5,025,000 ms; the largest
     * entry, 9:99:99, is 39,639,000 ms and fits in an int.
     */
    private int arrayToMilliseconds() {
        int milliseconds = 0;
        milliseconds += numbers[0] * 60 * 60 * 1000;
        milliseconds += (numbers[1] * 10 + numbers[2]) * 60 * 1000;
        milliseconds += (numbers[3] * 10 + numbers[4]) * 1000;

        return milliseconds;
    }

    /**
     * Reverses arrayToMilliseconds, e.g. 5,025,000 ms gives hour 1, min 23, sec 45 and digits
     * [1,2,3,4,5].
     */
    private void setTime(long millisUntilFinished) {
        long hour = (millisUntilFinished / (1000 * 60 * 60) % 24);
        long min = (millisUntilFinished / (1000 * 60) % 60);
        long sec = (millisUntilFinished / (1000) % 60);
        // min / 10 is long integer division, so Math.round receives a whole number and the tens
        // digit is the floor.
        int min1 = Math.round(min / 10);
        int sec1 = Math.round((sec / 10));
        numbers[0] = (int) hour;
        numbers[1] = min1;
        numbers[2] = (int) min % 10;
        numbers[3] = sec1;
        numbers[4] = (int) sec % 10;
        updateNumbers();
    }

    private void setDefaultTime() {
        // Falls back to 10 minutes (600,000 ms) when no time has been saved yet.
        setTime(sharedPreferences.getInt("Time", 10 * 60 * 1000));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Ticks are dropped once the flag is off, so a tick arriving after a stop cannot overwrite
        // the restored default time.
        if (app.isCountingDown())
            setTime(millisUntilFinished);
    }

    @Override
    public void unBind() {
        // Called by the service when the countdown ends naturally or is dismissed from the
        // notification.
        stopService(new Intent(MainActivity.this, MainService.class));
        stopMainService();
    }


    /**
     * Requires bindService to have been called, as unbindService throws if not; mService is not
     * set until the connection arrives.
     */
    void stopMainService() {
        // Returns the screen to its idle state: play icon and visible keyboard.
        fab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        keyboard.setVisibility(View.VISIBLE);
        if (mService != null) mService.setCallbacks(null);
        unbindService(mConnection);
        mBound = false;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Timer Stop (Fab)");
        // The digits still hold the last ticked remaining time here, so this is logged before
        // setDefaultTime overwrites them.
        bundle.putInt("value", arrayToMilliseconds());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        setDefaultTime();
    }
}
