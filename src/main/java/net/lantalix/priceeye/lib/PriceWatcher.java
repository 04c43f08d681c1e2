/*
 * Holds a partial wake lock and a Wi-Fi lock from creation until destruction and passes refresh
 * requests to a RefreshScheduler. onStartCommand first checks the active network against the
 * Wi-Fi-only preference. If the connection is unusable, it records status 1 for command 0, or
 * broadcasts a nowifi or nointernet flag for commands 1 and 2, then stops itself. Otherwise,
 * commands 0 to 4 start a refresh, toggle one, start a batch, stop the service or drop a pending
 * refresh. A local broadcast with the stop action is handled by StopReceiver.
 */
package net.lantalix.priceeye.lib;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.obj.PriceWatch;

/** Service to check one, several, or all PriceWatches, and coordinates their execution. **/
public class PriceWatcher extends Service {
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private WifiManager wifiManager;
	
	RefreshScheduler fetcher;
	static long lastTimestamp;
	
	final static Handler handler = new Handler();
	
	private BroadcastReceiver stopReceiver;
	
	private void broadcastInternetStatus(String statusParam){
		Intent statusIntent = new Intent("action_internetstatus");
		statusIntent.putExtra(statusParam, true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
	}
	
	/**
	 * Local listeners receive a boolean flag named by parameterName together with the watch id.
	 */
	final void broadcastPriceWatch(String parameterName, long priceWatchId) {
		Intent updateIntent = new Intent("receivebcastpricewatcher");
		
		updateIntent.putExtra(parameterName, true);
		updateIntent.putExtra("pricewatch_id", priceWatchId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is refused; the service is only driven through startService intents.
		return null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void onCreate(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PriceWatcher.class.getName());
		wakeLock.acquire();

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// WIFI_MODE_FULL_HIGH_PERF only exists from API 12 (HONEYCOMB_MR1), so older devices fall
		// back to WIFI_MODE_FULL.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, PriceWatcher.class.getName());
		} else {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, PriceWatcher.class.getName());
		}
		wifiLock.acquire();
		
		fetcher = new RefreshScheduler(this);

		stopReceiver = new StopReceiver(this);
		// Senders must use exactly this action string for StopReceiver to see the broadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("aciton_stop_all_internet"));
	}
	
	@Override
    public void onDestroy() {
		// Pending refreshes are cancelled before the locks are released and the references are
		// cleared.
		if (fetcher != null){
			fetcher.cancelAll();
			fetcher = null;
		}
		
		if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wakeLock = null;
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = null;
        wifiManager = null;
        
        handler.removeCallbacks(null);
        
        // This undoes the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {		
		long watchID = intent.getLongExtra("pricewatch_id", -1);
		
		int command = intent.getIntExtra("service_command", 0);
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		
		// The connection counts as good only when there is an active network that is connected or
		// connecting.
		boolean goodconnection = (active == null || !active.isConnectedOrConnecting()) ? false : true;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		boolean wifiOnly = pref.getBoolean(getString(R.string.pref_key_wifi_only), false);
		boolean connectedViaWifi = (active == null || active.getType() == ConnectivityManager.TYPE_WIFI) ? true : false; //If no active connection, assume valid
		
		
		// The service bails out when it is offline, or when Wi-Fi-only is set and the active
		// network is another type.
		if (!goodconnection || (wifiOnly && !connectedViaWifi)){
			if (command == 0){
				PriceWatch pw = new PriceWatch();
				pw.rowId = watchID;
				// A bare PriceWatch carrying only the row id is enough to record status 1 for that
				// watch.
				PriceWatchesService.recordCheckStatus(pw, 1, getApplicationContext());
			}
			if (command == 1 || command == 2){
				if (wifiOnly && !connectedViaWifi){
					broadcastInternetStatus("nowifi");
				} else {
					broadcastInternetStatus("nointernet");
				}				
			}
			
			// The wakeful intent is completed on this path and on the normal path too, so every
			// start command ends it.
			AlarmReceiver.completeWakefulIntent(intent);
			this.stopSelf();
		} else {
			switch(command){
				case 0:
					fetcher.startRefresh(watchID);
				break;

				case 1:
					// The preference key "refreshing" plus the id, such as "refreshing7" for watch
					// 7, marks a refresh in progress. Its presence makes this command cancel the
					// refresh instead of starting another.
					if (pref.contains("refreshing" + watchID)){
						fetcher.dropPending(watchID);
					} else {
						fetcher.startRefresh(watchID);
					}
				break;
					
				case 2:
					long[] watches = intent.getLongArrayExtra("pricewatchids");
					// A missing id array starts nothing.
					if (watches != null){
						for (long id : watches){
							fetcher.startRefresh(id);
						}
					}
				break;

				case 3:
					// Stopping the service leads to onDestroy, which cancels all pending
					// refreshes.
					stopSelf();
				break;
					
				case 4:
					fetcher.dropPending(watchID);
				break;
			}
			
			AlarmReceiver.completeWakefulIntent(intent);
		}
        
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }
}
