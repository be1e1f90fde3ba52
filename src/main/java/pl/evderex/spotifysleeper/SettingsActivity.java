/*
 * Builds its screen from R.xml.preferences after super.onCreate, so each switch it shows reads and
 * writes its own key with no further code.
 */
package pl.evderex.spotifysleeper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Switches "shake_to_reset" and "volume_back" in the default shared preferences that MainService
 * reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
