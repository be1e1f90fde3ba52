package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics library, which no registry here serves: it sends nothing and only
 * logs each event that the app gives it.
 */
public final class FirebaseAnalytics {

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
    }

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    /**
     * Ignores the context, which the library's getInstance uses to set up its instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}
