/*
 * Activity that receives shared text, adds an http prefix to make it a URL, and shows a price
 * picker for it. Picking a price either opens the creator in create mode for a new watch, or, for
 * an update, writes the picked fields to the stored watch, schedules a refresh half a second later
 * and closes. Without an action, or for a send intent without text, it finishes at once. A local
 * broadcast receiver is registered while the activity is resumed.
 */
package net.lantalix.priceeye;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import net.lantalix.priceeye.chrome.OnPricePickedListener;
import net.lantalix.priceeye.chrome.PricePickerFragment;
import net.lantalix.priceeye.chrome.PriceWatchCreatorFragment;
import net.lantalix.priceeye.chrome.PriceWatchCreatorListener;
import net.lantalix.priceeye.lib.PriceUtils;
import net.lantalix.priceeye.lib.PriceWatchResultReceiver;
import net.lantalix.priceeye.lib.PriceWatchesService;
import net.lantalix.priceeye.obj.PriceWatch;

public class PriceEyePicker extends ActionBarActivity implements OnPricePickedListener, PriceWatchCreatorListener {

    PricePickerFragment pickerFragment;
    PriceWatchCreatorFragment creatorFragment;
    private PriceWatchResultReceiver statusReceiver;

    /**
     * Same overscroll tinting as in PriceEye; a zero identifier means the platform lacks that
     * drawable, and that tint is skipped.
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

    @Override
    public void onPriceWatchAdded(Bundle bundle) {
        // The creator is opened in create mode with the outside-URL flag set to true.
        creatorFragment = PriceWatchCreatorFragment.newInstance(bundle, PriceWatchCreatorFragment.MODE_CREATE, true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Only the enter animation is set, so the creator fades in.
        ft.setCustomAnimations(android.R.anim.fade_in, 0, 0, 0);
        // add rather than replace leaves the picker under the creator, so popping this back-stack
        // entry shows the picker again.
        ft.add(R.id.container_main, creatorFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Reads the PriceWatch parcelable under "pricewatch"; its rowId selects the row to update.
     * Only the url, the original signature, price, id and class, and the regex type index are
     * written.
     */
    @Override
    public void onPriceWatchUpdated(Bundle bundle) {
        PriceWatch pwi = bundle.getParcelable("pricewatch");
        long id = pwi.rowId;

        ContentValues cv = new ContentValues();
        cv.put("url", pwi.url);
        cv.put("orgsig", pwi.originalSignature);
        cv.put("orgprice", pwi.originalPrice);
        cv.put("orgid", pwi.originalId);
        cv.put("orgclass", pwi.originalClass);
        cv.put("regextypeindex", Integer.valueOf(pwi.regexTypeIndex));

        PriceWatchesService.updatePriceWatch(id, cv, this);

        // Refresh the watch after a short delay
        Handler handler = new Handler();
        // After 500 ms the refresher runs on this thread's looper with the application context, so
        // calling finish() right away does not cancel it.
        handler.postDelayed(new DelayedWatchRefresher(this, id), 500);

        finish();
    }

    /**
     * Pops every back-stack entry, returning from the creator to the picker, which was added
     * without one. Returns true even when nothing was popped.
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
     * Cancelling the pick and creating a watch both close the activity.
     */
    @Override
    public void onPickCancelled() {
        finish();
    }

    @Override
    public void onWatchCreated() {
        finish();
    }

    /**
     * Cancelling the creator keeps the activity open.
     */
    @Override
    public void onCreationCancelled(){	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_eye_picker);
        statusReceiver = new PriceWatchResultReceiver(this);

        Intent intent = getIntent();
        String action = intent.getAction();

        // A null action finishes at once. Only a send intent on a fresh start builds the picker;
        // on recreation the fragment manager restores it, and other actions leave the container
        // empty.
        if(action == null){
            finish();
        } else if(action.equals(Intent.ACTION_SEND) && savedInstanceState == null){
            String incomingText = intent.getStringExtra(Intent.EXTRA_TEXT);	            
            // A missing "pricewatch_id" extra yields -1 as the row id.
            Long pricewatchID = intent.getLongExtra("pricewatch_id", -1);

            // A send without text has nothing to watch, so the activity finishes and returns
            // before building the picker.
            if(incomingText == null){
                finish();
                return;
            }
            incomingText = PriceUtils.withHttpPrefix(incomingText);

            PriceWatch pwi = new PriceWatch();
            pwi.url = incomingText;
            pwi.rowId = pricewatchID;

            Bundle extras = new Bundle();
            extras.putParcelable("pricewatch", pwi);
            pickerFragment = PricePickerFragment.newInstance(extras);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(0, 0, android.R.anim.fade_in, 0);
            // Added without a back-stack entry, so the picker stays as the base screen that
            // navigating up returns to.
            ft.add(R.id.container_main, pickerFragment, PricePickerFragment.class.getName());
            ft.commit();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        de.keyboardsurfer.android.widget.crouton.Crouton.clearCroutonsForActivity(this);
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onPause(){
        super.onPause();
        // One unregister call removes the receiver from all three actions registered in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("receivebcastfrombwservices"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("action_internetstatus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("action_error_report_status"));
        // The overscroll tint is reapplied on every resume.
        final int scrollColor = this.getResources().getColor(R.color.scrollpurple);
        setOverscrollColor(this, scrollColor);
    }
}
