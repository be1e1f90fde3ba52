/*
 * Holds process-wide shared objects behind one eagerly created instance: a main-thread Handler and
 * the application Context.
 */
package pl.evderex.spotifysleeper.Data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DataModel {
    public static final String ACTION_STOP = "pl.evderex.spotifysleeper.action.stop";

    public static final String ACTION_DISMISS = "pl.evderex.spotifysleeper.action.dismiss";

    private Handler mHandler;
    private Context mContext;

    private final static DataModel sDataModel = new DataModel();

    public static DataModel getDataModel() {
        return sDataModel;
    }

    /**
     * Built lazily on the main looper, so posted work runs on the UI thread; synchronized so
     * racing first calls create only one Handler.
     */
    public synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    /**
     * Returns null until setContext has been called.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Keeps only the application context so no shorter-lived component is retained; a null
     * argument throws NullPointerException.
     */
    public void setContext(Context context) {
        this.mContext = context.getApplicationContext();
    }
}
