/*
 * Exercises PriceEye's settings screen by clicking its preference rows. tap clicks the row whose
 * key matches a string resource. assertOn reads the enabled state of the boot and connectivity
 * receivers and counts the scheduled alarms. One test flips the enable and low-power switches,
 * setting the low-battery flag directly in shared preferences. The other picks a frequency in
 * FrequencyPreference's dialog and checks that PriceEyePicker's creator starts from it.
 */
package net.lantalix.priceeye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import net.lantalix.priceeye.lib.ConnectivityReceiver;
import net.lantalix.priceeye.lib.OnBootReceiver;
import net.lantalix.priceeye.lib.StartedServices;
import net.lantalix.priceeye.lib.WebPriceBridge;

/**
 * The settings screen's switches and default check frequency, tapped as the user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by each test before tap or assertOn is used.
	 */
	private PriceEye activity;

	private void tap(int keyId) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// The list's items are the Preference objects themselves, so rows are matched by key;
			// every matching row is clicked.
			if (activity.getString(keyId).equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		// Lets any dialog or listener the click triggered run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertOn(boolean bootReceiver, boolean connectivity, int alarms) {
		PackageManager pm = activity.getPackageManager();
		// The manifest has the boot receiver off and the connectivity receiver on.
		assertEquals(bootReceiver, pm.getComponentEnabledSetting(new ComponentName(activity, OnBootReceiver.class))
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		// Counts the default state as on, while the boot receiver only counts as on when
		// explicitly enabled.
		assertEquals(connectivity, pm.getComponentEnabledSetting(new ComponentName(activity, ConnectivityReceiver.class))
				!= PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		ShadowAlarmManager alarmManager = shadowOf(activity.getSystemService(AlarmManager.class));
		assertEquals(alarms, alarmManager.getScheduledAlarms().size());
	}

	@Test
	public void switchesTurnBootReceiverAndAlarmsOnAndOff() throws Exception {
		Host.freshApp();
		// With one saved watch, the on state is expected to show exactly one scheduled alarm.
		StartedServices.saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		ActivityController<PriceEye> started = Robolectric.buildActivity(PriceEye.class).setup();
		activity = started.get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		shadowOf(Looper.getMainLooper()).idle();

		// The first tap turns checks off, and the second turns them back on with the boot receiver
		// and an alarm.
		tap(R.string.pref_key_enablepricewatches);
		assertOn(false, true, 0);
		tap(R.string.pref_key_enablepricewatches);
		assertOn(true, true, 1);

		// With the battery low, the low-power switch decides.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.pref_key_low_battery), true).commit();
		// On a low battery, the first tap leaves checks on; the second turns everything off, the
		// connectivity receiver included.
		tap(R.string.pref_key_disablelowpower);
		assertOn(true, true, 1);
		tap(R.string.pref_key_disablelowpower);
		assertOn(false, false, 0);

		// The battery recovers: back in the app, checks follow the connection again.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.pref_key_low_battery), false).commit();
		// Pausing and resuming has the app evaluate the state again, now with the battery
		// recovered.
		started.pause().resume();
		assertOn(true, true, 1);
	}

	@Test
	public void defaultFrequencyChosenInSettingsIsWhereTheCreatorStarts() throws Exception {
		Host.freshApp();
		activity = Robolectric.buildActivity(PriceEye.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		shadowOf(Looper.getMainLooper()).idle();
		// The frequency row is keyed by the time unit index key.
		tap(R.string.pref_key_timeunitindex);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.incl_ct_sp_timeUnitAmt)).setSelection(3);
		// Idling runs onItemSelected, which sets the new unit's max before the progress is set,
		// since setProgress clamps to the max.
		shadowOf(Looper.getMainLooper()).idle();
		((SeekBar) dialog.findViewById(R.id.incl_ct_sb_freqAmt)).setProgress(1);
		// OK stores unit 3 together with the frequency for position 1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A page is shared and the page script reports the price the user taps.
		PriceEyePicker picker = Robolectric.buildActivity(PriceEyePicker.class, new Intent(Intent.ACTION_SEND)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://shop.test/kettle")).setup().get();
		WebView view = (WebView) ((FrameLayout) picker.findViewById(R.id.pp_fl_pricePicker)).getChildAt(0);
		((WebPriceBridge) shadowOf(view).getJavascriptInterface("PriceEye")).reportPriceData("0A1B2C", "$12.50", "price", "p1", "A");
		shadowOf(Looper.getMainLooper()).idle();
		// Unit 3 at position 1 is expected to read 2 days.
		assertEquals("2 days", ((TextView) picker.findViewById(R.id.incl_ct_tx_freqAmt)).getText().toString());
	}
}
