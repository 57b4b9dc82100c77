/*
 * Loads the preference screen from XML; the framework itself stores each change in the default
 * shared preferences, so no saving code is needed here.
 */
package uie.multiaccess.app.settings.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import uie.multiaccess.R;

/**
 * Settings screen of the framework. It edits the default shared preferences described by
 * R.xml.preferences, such as "uma_pref_keyboard_type" read by UMAPresentation.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which sets up the fragment's preference manager.
        addPreferencesFromResource(R.xml.preferences);
    }
}
