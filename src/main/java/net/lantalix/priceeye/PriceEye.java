/*
 * Main activity: it hosts the watch list, detail, creator and settings fragments in one container
 * and switches between them with back-stack transactions. On creation it applies preference
 * defaults on a background thread, clears leftover refreshing flags when the watcher service is
 * not running, and adds the list fragment tagged "LIST". View intents for a provider pricewatch
 * URI are handled in onResumeFragments and then cleared from the stored intent. onResume enables
 * or cancels alarms and receivers from the enable, low-power and low-battery preferences, and
 * registers a local broadcast receiver that onPause unregisters.
 */
package net.lantalix.priceeye;

import de.keyboardsurfer.android.widget.crouton.Style;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import net.lantalix.priceeye.chrome.BundleCallback;
import net.lantalix.priceeye.chrome.PriceWatchListFragment;
import net.lantalix.priceeye.chrome.PriceWatchCreatorFragment;
import net.lantalix.priceeye.chrome.PriceWatchCreatorListener;
import net.lantalix.priceeye.chrome.PriceWatchDetailFragment;
import net.lantalix.priceeye.chrome.PriceWatchDetailListener;
import net.lantalix.priceeye.chrome.SettingsFragment;
import net.lantalix.priceeye.lib.AlarmService;
import net.lantalix.priceeye.lib.ConnectivityReceiver;
import net.lantalix.priceeye.lib.OnBootReceiver;
import net.lantalix.priceeye.lib.PriceWatchResultReceiver;
import net.lantalix.priceeye.lib.PriceWatcher;

public class PriceEye extends ActionBarActivity implements BundleCallback, PriceWatchCreatorListener, PriceWatchDetailListener {

	/**
	 * Assigned only when the list is first added; after recreation the fragment manager holds it
	 * under the tag "LIST".
	 */
	PriceWatchListFragment listFragment;
	PriceWatchCreatorFragment creatorFragment;
	PriceWatchDetailFragment detailFragment;
	/**
	 * Passed to the creator in edit mode, and saved and restored across recreation under
	 * "urlsentfromoutsideintent".
	 */
	private boolean urlSentFromOutsideIntent = false;
	/**
	 * Null when the layout has no container_main view; the detail, editor and back-stack callbacks
	 * then do nothing.
	 */
	private LinearLayout mainContainer;
	/**
	 * Created in onCreate, registered for three local broadcast actions in onResume and
	 * unregistered in onPause.
	 */
	private PriceWatchResultReceiver statusReceiver;
	
	/**
	 * Tints the platform overscroll glow and edge drawables, looked up by name in the "android"
	 * package. getIdentifier returns 0 when a name is absent, so each tint is skipped on platforms
	 * without that drawable. The glow uses multiply and the edge uses screen.
	 */
	static void setOverscrollColor(final Context context, final int newColor){			
		int edgeGlowId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
		if(edgeGlowId != 0) {
			Drawable edgeGlow = context.getResources().getDrawable(edgeGlowId);
		    edgeGlow.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
		}
		
		int edgeId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
		if(edgeId != 0) {
		    Drawable edge = context.getResources().getDrawable(edgeId);
		    edge.setColorFilter(newColor, PorterDuff.Mode.SCREEN);
		}
	}	
	
	/**
	 * Scans every running service, with no limit, for the watcher's fully qualified class name.
	 */
	private boolean isPriceWatcherRunning(){
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (PriceWatcher.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	private void clearRefreshingState(){
		//Reset the progress indicators in case we were canceled and restarted
		//when some watches were still refreshing
		Thread clearRefresh = new Thread(new ClearRefreshingPrefsTask(this));
		clearRefresh.run();
	}
	
	/**
	 * Runs after fragments resume, so the detail transaction can be committed. The view intent is
	 * handled once, then emptied, so a later resume with the same intent does nothing.
	 */
	@Override
	public void onResumeFragments(){
		super.onResumeFragments();
		
		Intent intent = getIntent();
		
		// This section is skipped when the activity was launched from history
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			handleViewIntent(intent);
			
			// Clear out context intent in case we re-pop the activity
			intent.setAction("");
			intent.setData(null);
			setIntent(intent);
		}
	}
	
	/**
	 * Shows the detail for "pricewatch_id" (default -1), tagging the fragment with the id as a
	 * string; e.g. id 42 gives tag "42". The transaction is skipped only when a fragment with that
	 * tag is already visible, so opening the same watch twice does not stack two details.
	 */
	@Override
	public void handleBundle(Bundle extras){
		final int scrollColor = getResources().getColor(R.color.scrollpurple);
		setOverscrollColor(this, scrollColor);		
		long watchId = extras.getLong("pricewatch_id", -1);
		String strId = Long.valueOf(watchId).toString();

		if(mainContainer != null){
			detailFragment = PriceWatchDetailFragment.newInstance(extras);
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			Fragment existing = fm.findFragmentByTag(strId);
			if((existing == null) || (!existing.isVisible())){
				FragmentTransaction ft = fm.beginTransaction();
				// Only the pop-enter animation is set, so the detail fades in when returned to.
				ft.setCustomAnimations(0, 0, android.R.anim.fade_in, 0);
				ft.replace(R.id.container_main, detailFragment, strId);
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	}
	
	@Override
	public void openEditor(Bundle extras){
		if(mainContainer != null){
			// The creator opens in edit mode here. PriceEyePicker opens it in create mode, and always
			// with true for the outside-URL flag.
			creatorFragment = PriceWatchCreatorFragment.newInstance(extras, PriceWatchCreatorFragment.MODE_EDIT_PARAMS, urlSentFromOutsideIntent);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.container_main, creatorFragment);
			ft.addToBackStack(null);
			ft.commit();
		}
	}	
	
	/**
	 * Handles only ACTION_VIEW intents whose data matches pricewatch/<number> under the provider
	 * authority. The id comes from the URI's last segment, and a query projecting only _id
	 * confirms the row exists. A null cursor or an empty result leaves the screen unchanged.
	 */
	public void handleViewIntent(Intent intent){
		
	    String action = intent.getAction();
	    if ((action != null) && action.equals(Intent.ACTION_VIEW)) {

	    	Uri intentUri = intent.getData();
	    	if(intentUri != null) {

	    		UriMatcher um = new UriMatcher(UriMatcher.NO_MATCH);
	    		um.addURI("net.lantalix.priceeye.providers.pricewatchprovider", "pricewatch/#", 1);
	    		if (action.equals(Intent.ACTION_VIEW)) {
	    			switch(um.match(intentUri)){
	    			// Code 1 is the only registered pattern; any other URI gets NO_MATCH and is
	    			// ignored.
	    			case 1:
	    				long watchId = ContentUris.parseId(intentUri);
	    				// Check to ensure that a pricewatch with this ID exists before calling the handler
	    				String[] projection = {"_id"};				
	    				Cursor watchExists = getContentResolver().query(intentUri, projection, null, null, null);
	    				if(watchExists != null) {
	    					if(watchExists.moveToFirst()){
	    						Bundle extras = new Bundle();
	    						extras.putLong("pricewatch_id", watchId);
	    						handleBundle(extras);
	    					}
	    					watchExists.close();
	    				}
	    				break;
	    			}
	    		}
	    	}
	    }		
	}
	
	/**
	 * Pops back past the first back-stack entry, inclusive, which removes every pushed fragment
	 * and shows the base list again. An empty stack pops nothing, and the navigation is still
	 * reported as handled.
	 */
	@Override
	public boolean onSupportNavigateUp(){
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		if(fm.getBackStackEntryCount() > 0){
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		return true;
	}
	
	/**
	 * Pops one entry, then asks the fragment found under tag "LIST" to reload with argument 1;
	 * with an empty back stack nothing happens.
	 */
	@Override
	public void onWatchDeleted(){
		if(mainContainer != null) {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			if(fm.getBackStackEntryCount() > 0){
				fm.popBackStack();
				PriceWatchListFragment listContainer = (PriceWatchListFragment) fm.findFragmentByTag("LIST");
				if(listContainer != null){				
					listContainer.reloadList(1);
				}
			}
		}
	}
	
	/**
	 * Clears the whole back stack, as navigate-up does, so the base list is shown after the watch
	 * is saved.
	 */
	@Override
	public void onWatchCreated(){
		if(mainContainer != null){
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			if(fm.getBackStackEntryCount() > 0){
				fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	}
	
	/**
	 * Pops only the top entry, returning to the screen that opened the editor.
	 */
	@Override
	public void onCreationCancelled(){
		if(mainContainer != null){
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			if(fm.getBackStackEntryCount() > 0){
				fm.popBackStack();
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void initDefaultPreferences() {
		// With readAgain false the XML defaults are applied once; the thread starts afterwards, so
		// any key it also writes ends up with the thread's value.
		PreferenceManager.setDefaultValues(this.getBaseContext(), R.xml.preferences, false);
		
		Thread initDefaultPrefs = new InitDefaultPrefsThread(this);
		initDefaultPrefs.start();
	}
	
	@Override
	@SuppressLint("ResourceAsColor")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_eye);
		
		initDefaultPreferences();
		statusReceiver = new PriceWatchResultReceiver(this);
				
		mainContainer = (LinearLayout) this.findViewById(R.id.container_main);
				
		// A null saved state means a fresh start rather than a recreation. Only then are
		// refreshing flags cleared and the list added, since on recreation the fragment manager
		// restores the existing fragments.
		if (savedInstanceState == null) {
			// Only do this if the service isn't running
			if(!isPriceWatcherRunning()){
				clearRefreshingState();
			}
			
			if(mainContainer != null){

				// Add the fragment on initial activity setup
				listFragment = new PriceWatchListFragment();
				android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
				fm.beginTransaction().add(R.id.container_main, listFragment, "LIST").commit();
			}
		} else {
			// Keep track of this between rotations
			urlSentFromOutsideIntent = savedInstanceState.getBoolean("urlsentfromoutsideintent");
		}
		
		// Hide the ad banner
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.setVisibility(View.GONE);
		
		// Hide the separator
		LinearLayout separator = (LinearLayout) findViewById(R.id.separator);
		separator.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.price_hawk, menu);
		return true;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Removes any Crouton messages still queued for this activity so none outlive it.
		de.keyboardsurfer.android.widget.crouton.Crouton.clearCroutonsForActivity(this);
	}
	
	/**
	 * Stores the new intent so the next onResumeFragments handles its view URI instead of the old
	 * one.
	 */
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_settings:
        	android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			// Settings is added only if no fragment tagged "Settings" exists, so repeated taps do
			// not stack copies.
			if(fm.findFragmentByTag("Settings") == null){
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.slide_out_right);
		        ft.replace(R.id.container_main, new SettingsFragment(), "Settings");
		        ft.addToBackStack(null);
		        ft.commit();
			}      	
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onPause(){
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
	}
	
	@Override
	@SuppressLint("ResourceAsColor")
	public void onResume(){
		super.onResume();		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    	boolean servicePref = sharedPrefs.getBoolean(getString(R.string.pref_key_enablepricewatches), false);
    	boolean disableLowPower = sharedPrefs.getBoolean(getString(R.string.pref_key_disablelowpower), true);
    	boolean lowBattery = sharedPrefs.getBoolean(getString(R.string.pref_key_low_battery), false);
    	// Watches run when enabled and either low-power disabling is off or the battery is not
    	// low. E.g. enabled, disable-low-power true and low battery true take the else branch:
    	// alarms are cancelled, the connectivity receiver is disabled and the low-battery message
    	// is shown. If the service is disabled, the generic auto-off message is shown instead.
    	if(servicePref && (!disableLowPower || !lowBattery)){
    		ComponentName receiver = new ComponentName(this, OnBootReceiver.class);
		    PackageManager pm = getPackageManager();
		    // Enables the boot and connectivity receivers without killing the app, then starts the
		    // alarms.
		    pm.setComponentEnabledSetting(receiver,
		            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		    pm.setComponentEnabledSetting(new ComponentName(this, ConnectivityReceiver.class),
		            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		    AlarmService.startAlarms(this);
    	} else {
	    	// The service is off, possibly disabled due to low battery
	    	AlarmService.cancelAlarms(this);
	    	if(servicePref && disableLowPower && lowBattery){
	    		// Send out a message
	    		ComponentName receiver = new ComponentName(this, ConnectivityReceiver.class);
			    PackageManager pm = getPackageManager();
			    pm.setComponentEnabledSetting(receiver,
			            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	    		de.keyboardsurfer.android.widget.crouton.Crouton.makeText(this, R.string.tst_autooffbatlow, 
	    				new Style.Builder().setBackgroundColor(R.color.statuserrorbgred).build())
	    				.show();
	    		
	    	} else {
	    		de.keyboardsurfer.android.widget.crouton.Crouton.makeText(this, R.string.tst_autooff, 
	    				new Style.Builder().setBackgroundColor(R.color.statuserrorbgred).build())
	    				.show();
	    	}
    	}
		
		// The same receiver is registered once per action; the single unregister call in onPause
		// removes all three registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("receivebcastfrombwservices"));
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("action_internetstatus"));
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("action_error_report_status"));
		final int scrollColor = this.getResources().getColor(R.color.scrollpurple);
		setOverscrollColor(this, scrollColor);
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle){
		// Keep track of this between rotations
		bundle.putBoolean("urlsentfromoutsideintent", urlSentFromOutsideIntent);
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}	
}
