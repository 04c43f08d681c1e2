/*
 * Shows user feedback for broadcasts about price-watch saves, connectivity and error-report
 * sending. The Activity is held only through a WeakReference, so the receiver never keeps it from
 * being collected and does nothing once it is gone. Add and edit outcomes arrive with action
 * receivebcastfrombwservices and appear as a toast chosen by result code and success flag. The
 * other two actions use Crouton messages. The snackbar field carries state between broadcasts.
 */
package net.lantalix.priceeye.lib;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.lantalix.priceeye.R;

public class PriceWatchResultReceiver extends BroadcastReceiver {
	WeakReference<Activity> activityRef;
	Crouton snackbar;
	
    public PriceWatchResultReceiver(Activity c) {
		activityRef = new WeakReference<Activity>(c);
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		Activity activity = activityRef.get();
		if(activity == null){
			return;
		}
    	// Created up front with empty text; it is shown only in the 201 and 203 branches, so any
    	// other code shows nothing, including the default -1 when the extra is missing.
    	Toast t = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
        int resCode = -1;
        String action = intent.getAction();
        if(action != null){
        	if(action.equals("receivebcastfrombwservices")){
        		boolean success = intent.getBooleanExtra("service_was_success", false);
		        	resCode = intent.getIntExtra("result_code", resCode);
		        	switch(resCode){
		        		case 201: {
		        			if(success){
		        				t.setText(R.string.tst_pwadded);
		        				t.show();
		        			} else {
		        				t.setText(R.string.tst_pwnotadded);
		        				t.show();
		        			}
		        		} break;
		
		        		case 203: {
		        			if(success){
		        				t.setText(R.string.tst_pwedited);
		        				t.show();
		        			} else {
		        				t.setText(R.string.tst_pwnotedited);
		        				t.show();
		        			}
		        		} break;
		        	}
        	} else if(action.equals("action_internetstatus")){
        		// No-internet is checked first, so when both flags are set only that message
        		// appears.
        		if(intent.getBooleanExtra("nointernet", false)){
        			Crouton.makeText(activity, R.string.tst_nointernet, new Style.Builder().setBackgroundColor(R.color.statuserrorbgred).build()).show();
        		} else if(intent.getBooleanExtra("nowifi", false)){
        			Crouton.makeText(activity, R.string.tst_nowifi, new Style.Builder().setBackgroundColor(R.color.statuserrorbgred).build()).show();
        		}
    		} else if(action.equals("action_error_report_status")){
    			if(intent.getBooleanExtra("action_sending", false)){
    				// Kept so the later result broadcast for the same report can pass it to Crouton.hide
    				// before showing the outcome.
    				snackbar = Crouton.makeText(activity, R.string.tst_rpt_sendding, Style.INFO);
    				snackbar.show();
    			} else {
    				// When no sending notice is stored, the outcome is shown without hiding
    				// anything.
    				if(snackbar != null){
    					Crouton.hide(snackbar);
    					snackbar = null;
    				}
        			if(intent.getBooleanExtra("action_send_success", false)){
        				Crouton.makeText(activity, R.string.tst_rpt_send_ok, Style.CONFIRM).show();
        			} else {
        				Crouton.makeText(activity, R.string.tst_rpt_send_fail, new Style.Builder().setBackgroundColor(R.color.statuserrorbgred).build()).show();
        			}
    			}
    		}
        }
    }
}
