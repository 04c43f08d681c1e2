package net.lantalix.priceeye.chrome;

import android.content.Context;
import android.os.Handler;
import android.preference.Preference;

import net.lantalix.priceeye.lib.PriceWatchesService;

/**
 * A click checks the watches again after a short delay, with the application context, so the
 * check runs even when the settings are gone by then.
 */
class DelayedPriceRefresh implements Preference.OnPreferenceClickListener, Runnable {

	final SettingsFragment fragment;
	private Context context;

	DelayedPriceRefresh(SettingsFragment settingsFragment) {
		fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		context = fragment.getActivity().getApplicationContext();
		new Handler().postDelayed(this, 500);
		// Returning true marks the click as handled.
		return true;
	}

	@Override
	public void run() {
		PriceWatchesService.refresh(context);
	}
}
