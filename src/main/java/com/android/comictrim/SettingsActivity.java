package com.android.comictrim;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.comic.trim.R;

/**
 * All settings: the switches the reader reads in loadPreferences. The reader applies the changes
 * when this screen returns (request 1).
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
