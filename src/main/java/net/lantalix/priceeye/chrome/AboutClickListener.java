/*
 * Preference click handler that opens the settings fragment's about dialog and returns true, so
 * the click counts as handled.
 */
package net.lantalix.priceeye.chrome;

import android.preference.Preference;

class AboutClickListener implements Preference.OnPreferenceClickListener {

	final SettingsFragment fragment;

	AboutClickListener(SettingsFragment settingsFragment) {
		fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		fragment.showAboutDialog();
		return true;
	}
}
