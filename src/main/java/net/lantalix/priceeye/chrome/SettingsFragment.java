/*
 * Settings screen built from the preferences XML. It listens for shared-preference changes and
 * responds by enabling or disabling the price-watch components, alarms and the connectivity
 * receiver. onStart fills in the summaries for the frequency, notification and about entries. The
 * about dialog survives stops and recreation through the aboutDialogShowing flag: showAboutDialog
 * sets it, the dialog callbacks clear it, onStop dismisses the dialog but keeps the flag, and
 * onStart shows the dialog again.
 */
package net.lantalix.priceeye.chrome;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import simpledialog.SimpleDialogCancelListener;
import simpledialog.SimpleDialogFragment;
import simpledialog.SimpleDialogListener;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.lib.ConnectivityReceiver;
import net.lantalix.priceeye.widget.AboutDialog;
import net.lantalix.priceeye.widget.BasePreferenceFragment;

/**
 * Saved state carries the about dialog's visibility under "aboutdialogwasshowing"; it is written
 * in onSaveInstanceState, read in onCreate and acted on in onStart().
 */
public class SettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
		SimpleDialogCancelListener, SimpleDialogListener {
	/**
	 * True from showAboutDialog until a dialog callback with id 1; onStop does not clear it.
	 */
	boolean aboutDialogShowing = false;

	/**
	 * Set in onAttach and cleared in onDestroyView; onResume uses it to set the action bar title
	 * and up button.
	 */
	android.support.v7.app.ActionBarActivity actionBarActivity;
	SimpleDialogFragment aboutDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be an android.support.v7.app.ActionBarActivity. Any other activity fails here with
		// a ClassCastException that names it.
		try {
			actionBarActivity = (android.support.v7.app.ActionBarActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must extend ActionBarActivity");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		// Registering here routes every later preference change to onSharedPreferenceChanged.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		Preference clickPreference;
		clickPreference = findPreference(getString(R.string.pref_key_about));
		if (clickPreference != null) {
			clickPreference.setOnPreferenceClickListener(new AboutClickListener(this));
		}
		clickPreference = findPreference(getString(R.string.pref_key_error_report));
		if (clickPreference != null) {
			clickPreference.setOnPreferenceClickListener(new DelayedPriceRefresh(this));
		}

		// Only restores the flag; onStart shows the dialog once the fragment is visible.
		if (savedInstanceState != null) {
			aboutDialogShowing = savedInstanceState.getBoolean("aboutdialogwasshowing");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("aboutdialogwasshowing", aboutDialogShowing);
	}

	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults are unit index 2 and frequency 6, so an unset pair takes case 2 and reads as
		// the hours plural for 6. An index outside 0–3 leaves the summary empty.
		int timeUnitIndex = sharedPreferences.getInt(getString(R.string.pref_key_timeunitindex), 2);
		int freq = sharedPreferences.getInt(getString(R.string.pref_key_defaultfreq), 6);
		Preference freqListPreference = findPreference(getString(R.string.pref_key_timeunitindex));

		String summary = "";
		Resources res = getResources();

		switch (timeUnitIndex) {
		case 0:
			summary = res.getQuantityString(R.plurals.seconds, freq, freq);
			break;
		case 1:
			summary = res.getQuantityString(R.plurals.minutes, freq, freq);
			break;
		case 2:
			summary = res.getQuantityString(R.plurals.hours, freq, freq);
			break;
		case 3:
			summary = res.getQuantityString(R.plurals.days, freq, freq);
			break;
		}
		freqListPreference.setSummary(summary);

		// "0" is used when the notification setting was never stored.
		String prefVal = sharedPreferences.getString(getString(R.string.pref_key_enablednotifications), "0");
		updateNotificationSummary(prefVal);

		Preference aboutPreference = findPreference(getString(R.string.pref_key_about));

		// The about summary shows the installed version name; if the package lookup fails, the
		// trace is printed and the summary stays unchanged.
		try {
			aboutPreference.setSummary(getString(R.string.pref_summary_about,
					getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The low-power preference is usable only while price watches are enabled, which is the
		// default.
		setLowPowerEnabled(sharedPreferences.getBoolean(getString(R.string.pref_key_enablepricewatches), true));

		if (aboutDialogShowing) {
			showAboutDialog();
		}
	}

	@Override
	public void onStop() {

		super.onStop();

		// The dialog is dismissed without clearing aboutDialogShowing, so onStart shows it again
		// when the fragment returns.
		aboutDialog = (SimpleDialogFragment) getFragmentManager().findFragmentByTag(
				"aboutdialogfragmenttag");
		if (aboutDialog != null) {
			aboutDialog.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onDestroyView() {
		actionBarActivity = null;
		aboutDialog = null;

		super.onDestroyView();
	}

	@Override
	public void onResume() {

		super.onResume();
		actionBarActivity.getSupportActionBar().setTitle(R.string.tlt_settings);
		actionBarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Preference changes are ignored whenever isAdded() returns false.
		if (!isAdded()) {
			return;
		}
		// Components are turned off when watches are disabled, or when low-power mode is on and
		// the battery is low; otherwise they are turned on. For example, watches on, low-power on
		// and battery not low takes the enable branch.
		if (key.equals(getString(R.string.pref_key_enablepricewatches))) {
			boolean pricewatchesEnabled = sharedPreferences.getBoolean(key, true);
			boolean lowPowerModeEnabled = sharedPreferences.getBoolean(
					getString(R.string.pref_key_disablelowpower), true);
			boolean batteryLow = sharedPreferences.getBoolean(
					getString(R.string.pref_key_low_battery),
					false);
			if (!pricewatchesEnabled || lowPowerModeEnabled && batteryLow) {
				new ComponentToggleThread(false, getActivity()).run();
			} else {
				// pricewatchesEnabled is always true here, so this branch enables.
				new ComponentToggleThread(pricewatchesEnabled, getActivity()).run();
			}
			// Keeps the low-power preference usable only while watches are enabled.
			findPreference(getString(R.string.pref_key_disablelowpower))
					.setEnabled(pricewatchesEnabled);

		} else if (key.equals(getString(R.string.pref_key_wifi_only))) {
			boolean wifiOnly = sharedPreferences.getBoolean(key, true);
			// Only switching Wi-Fi-only on triggers work here; switching it off does nothing.
			if (wifiOnly) {
				new WifiOnlyTask(getActivity()).run();
			}
		} else if (key.equals(getString(R.string.pref_key_enablednotifications))) {
			String prefVal = sharedPreferences.getString(key, "0");
			updateNotificationSummary(prefVal);
		} else if (key.equals(getString(R.string.pref_key_disablelowpower))) {
			boolean lowPowerModeEnabled = sharedPreferences.getBoolean(key,true);
			boolean batteryLow = sharedPreferences.getBoolean(getString(R.string.pref_key_low_battery),
					false);
			boolean pricewatchesEnabled = sharedPreferences.getBoolean(getString(R.string.pref_key_enablepricewatches), true);
			// Acts only when watches are enabled and the battery is low. With low-power mode on,
			// the connectivity receiver and components are disabled; with it off, they are
			// re-enabled. If the battery is not low, nothing changes.
			if (pricewatchesEnabled && lowPowerModeEnabled && batteryLow) {
				ComponentName receiver = new ComponentName(getActivity(),
						ConnectivityReceiver.class);
				PackageManager pm = getActivity().getPackageManager();
				pm.setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				new ComponentToggleThread(false, getActivity()).run();
				
			} else if (pricewatchesEnabled && !lowPowerModeEnabled && batteryLow) {
				ComponentName receiver = new ComponentName(getActivity(),
						ConnectivityReceiver.class);
				PackageManager pm = getActivity()
						.getPackageManager();
				pm.setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				new ComponentToggleThread(pricewatchesEnabled, getActivity()).run();
			}

		}
	}

	private void setLowPowerEnabled(boolean pricewatchesEnabled) {
        findPreference(getString(R.string.pref_key_disablelowpower)).setEnabled(pricewatchesEnabled);
	}

	/**
	 * Enables the vibrate and sound preferences unless the fourth notification
	 * value is selected, and shows the selected entry as summary.
	 * 
	 * @param value
	 *            "key value" of the preference
	 */
	private void updateNotificationSummary(final String value) {
		ListPreference prefListPreference = (ListPreference) findPreference(getString(R.string.pref_key_enablednotifications));
		Preference vibratePreference = findPreference(getString(R.string.pref_key_enablevibrate));
		Preference soundPreference = findPreference(getString(R.string.pref_key_enablesound));
		String[] prefArray = getResources().getStringArray(R.array.notifyMeValues);

		// Requires notifyMeValues to hold at least four entries.
		if (value.equals(prefArray[3])) {

			vibratePreference.setEnabled(false);
			soundPreference.setEnabled(false);
		} else {
			vibratePreference.setEnabled(true);
			soundPreference.setEnabled(true);

		}
		// getEntry gives the label for the stored value, not the value string passed in.
		prefListPreference.setSummary(prefListPreference.getEntry());

	}

	/**
	 * Each of the three dialog callbacks clears the flag only for id 1, the request code that
	 * showAboutDialog sets; other ids are ignored.
	 */
	@Override
	public void onCancelled(int dialogId) {
		if (dialogId == 1) {
			aboutDialogShowing = false;
		}

	}

	@Override
	public void onPositiveButtonClicked(int dialogId) {
		if (dialogId == 1) {
			aboutDialogShowing = false;
		}

	}

	@Override
	public void onNegativeButtonClicked(int dialogId) {
		if (dialogId == 1) {
			aboutDialogShowing = false;
		}

	}

	/**
	 * Any dialog already under the tag is dismissed first, so a click while onStart is re-showing
	 * the dialog does not stack two copies.
	 */
	void showAboutDialog() {
		// The tag "aboutdialogfragmenttag" must match the lookup in onStop().
		aboutDialog = (SimpleDialogFragment) getFragmentManager().findFragmentByTag("aboutdialogfragmenttag");
		if (aboutDialog != null) {
			aboutDialog.dismissAllowingStateLoss();
		}
		// Passing this as the target fragment with request code 1 routes the dialog's button and
		// cancel callbacks back here.
		aboutDialog = AboutDialog
				.createBuilder(getActivity(), getFragmentManager()).setTargetFragment(this, 1).setTag(
				"aboutdialogfragmenttag").setCancelable(true)
				.setTitle(R.string.lbl_title_about).show();
		// The flag is set after the dialog is built, so onSaveInstanceState saves it as showing.
		aboutDialogShowing = true;

	}
}
