/*
 * Application subclass that gives the shared DataModel the application context at startup and
 * holds a process-wide flag that the activity and service use to agree whether a countdown is
 * running.
 */
package pl.evderex.spotifysleeper;

import android.app.Application;

import pl.evderex.spotifysleeper.Data.DataModel;

public class App extends Application {

    boolean countingDown = false;


    @Override
    public void onCreate() {
        DataModel dataModel = DataModel.getDataModel();
        dataModel.setContext(getApplicationContext());

        super.onCreate();
    }

    public boolean isCountingDown() {
        return countingDown;
    }

    public void setCountingDown(boolean countingDown) {
        this.countingDown = countingDown;
    }
}
