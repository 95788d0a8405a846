/*
 * Shows the preference screen built from R.xml.preferences, under an action-bar title and
 * subtitle.
 */
package ru.obdarel.m24;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings screen (action ru.obdarel.m24.settings) for the default shared preferences that
 * MainActivity and NewsListAdapter read.
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity; the annotation silences that
	 * warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Москва 24");
		getSupportActionBar().setSubtitle("Настройки");
		addPreferencesFromResource(R.xml.preferences);
	}
}
