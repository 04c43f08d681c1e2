/*
 * Deletes every default shared preference whose key starts with "refreshing", reading the whole
 * map and queuing each removal on one editor before saving once. PriceEye runs it on a fresh start
 * when the watcher service is not running.
 */
package net.lantalix.priceeye;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Map;

class ClearRefreshingPrefsTask implements Runnable {
	final PriceEye owner;
	ClearRefreshingPrefsTask(PriceEye owner){
		this.owner = owner;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void run() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(owner.getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		Map<String, ?> allPrefs = sharedPrefs.getAll();
		Iterator<?> it = allPrefs.entrySet().iterator();
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String, ?> currentPrefs = (Map.Entry<String, ?>) it.next();
			// Removal goes through the editor rather than the iterator, so the map being walked
			// stays unchanged.
			if(currentPrefs.getKey().startsWith("refreshing")){
				editor.remove(currentPrefs.getKey());
			}
		}
		// Below Gingerbread apply() does not exist, so commit() writes synchronously there; newer
		// versions use apply(), which writes asynchronously.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
