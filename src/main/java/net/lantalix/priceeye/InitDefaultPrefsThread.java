/*
 * Background thread that seeds preference values and records whether the battery is low. It stores
 * the current time as the last-viewed date only if none exists and overwrites four settings on
 * every run. It reads the sticky battery broadcast to get a charge percentage and updates the
 * low-battery flag with hysteresis. All edits are saved in one batch at the end.
 */
package net.lantalix.priceeye;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Calendar;

class InitDefaultPrefsThread extends Thread {
    final PriceEye owner;
    InitDefaultPrefsThread(PriceEye owner) {
        this.owner = owner;
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(owner.getBaseContext());
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Seeded only when absent, so an existing date survives every later run.
		if(!sharedPrefs.contains(owner.getString(R.string.pref_key_list_last_viewed_date))){
			Calendar rightNow = Calendar.getInstance();
			editor.putLong(owner.getString(R.string.pref_key_list_last_viewed_date), rightNow.getTimeInMillis());
		}
		
		// These four values are written on every run, replacing whatever was stored before.
		editor.putInt(owner.getString(R.string.pref_key_regextypeindex), 0);
		editor.putInt(owner.getString(R.string.pref_key_historylength), 200);
		editor.putBoolean(owner.getString(R.string.pref_key_compacthistory), true);
		editor.putBoolean(owner.getString(R.string.pref_key_compacterrors), true);
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent; nothing is
		// registered.
		Intent batteryStatus = owner.registerReceiver(null, ifilter);
		
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);    
        // Level over scale as a percentage; e.g. level 12 of scale 100 gives 12.0, which is at
        // most 15 and so counts as low.
        float batteryPct = (level / (float)scale) * 100;
        boolean lowBattery = false;
        if(batteryPct <= 15.0f){
        	lowBattery = true;
        }
        
        if(!sharedPrefs.contains(owner.getString(R.string.pref_key_low_battery))) {
        	editor.putBoolean(owner.getString(R.string.pref_key_low_battery), lowBattery);
        } else {
        	// Change to true once we're at or below 15%, else wait until
        	// we're at or above 35% before we change back to false. Keeps us
	        // from toggling the service off and on too rapidly
	        if((lowBattery) || (batteryPct >= 35.0f)){
	        	editor.putBoolean(owner.getString(R.string.pref_key_low_battery), lowBattery);
	        }
        }
        
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
