package cz.dortedex.cofile.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import cz.dortedex.cofile.R;

/**
 * The app's own settings (res/xml/preferences.xml): show hidden files, plus entries that start the
 * backup manager and the About screen. MainActivity starts it for a result and reloads the list
 * and favourites when it returns.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The values go to the default shared preferences, where the list threads read them.
        addPreferencesFromResource(R.xml.preferences);
    }
}
