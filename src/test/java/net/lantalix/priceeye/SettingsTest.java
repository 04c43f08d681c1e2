package net.lantalix.priceeye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import net.lantalix.priceeye.lib.ConnectivityReceiver;
import net.lantalix.priceeye.lib.OnBootReceiver;

/**
 * The settings screen's switches, tapped as the user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private PriceEye activity;

	private void tap(int keyId) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (activity.getString(keyId).equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertOn(boolean bootReceiver, boolean connectivity, int alarms) {
		PackageManager pm = activity.getPackageManager();
		// The manifest has the boot receiver off and the connectivity receiver on.
		assertEquals(bootReceiver, pm.getComponentEnabledSetting(new ComponentName(activity, OnBootReceiver.class))
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		assertEquals(connectivity, pm.getComponentEnabledSetting(new ComponentName(activity, ConnectivityReceiver.class))
				!= PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		ShadowAlarmManager alarmManager = shadowOf(activity.getSystemService(AlarmManager.class));
		assertEquals(alarms, alarmManager.getScheduledAlarms().size());
	}

	@Test
	public void switchesTurnBootReceiverAndAlarmsOnAndOff() throws Exception {
		Host.freshApp();
		Host.saveWatch("Kettle", "20.00");
		ActivityController<PriceEye> started = Robolectric.buildActivity(PriceEye.class).setup();
		activity = started.get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		shadowOf(Looper.getMainLooper()).idle();

		tap(R.string.pref_key_enablepricewatches);
		assertOn(false, true, 0);
		tap(R.string.pref_key_enablepricewatches);
		assertOn(true, true, 1);

		// With the battery low, the low-power switch decides.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.pref_key_low_battery), true).commit();
		tap(R.string.pref_key_disablelowpower);
		assertOn(true, true, 1);
		tap(R.string.pref_key_disablelowpower);
		assertOn(false, false, 0);

		// The battery recovers: back in the app, checks follow the connection again.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.pref_key_low_battery), false).commit();
		started.pause().resume();
		assertOn(true, true, 1);
	}
}
