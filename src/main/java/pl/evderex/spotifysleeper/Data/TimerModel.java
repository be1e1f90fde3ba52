/*
 * Stores a Context passed at construction; defines no other behavior.
 */
package pl.evderex.spotifysleeper.Data;

import android.content.Context;

public class TimerModel {

    private final Context mContext;

    public TimerModel(Context context) {
        mContext = context;
    }
}
