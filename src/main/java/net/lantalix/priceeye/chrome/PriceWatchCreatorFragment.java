package net.lantalix.priceeye.chrome;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import simpledialog.SimpleDialogCancelListener;
import simpledialog.SimpleDialogFragment;
import simpledialog.SimpleDialogListener;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.lib.PriceUtils;
import net.lantalix.priceeye.lib.PriceWatchesService;
import net.lantalix.priceeye.obj.PriceWatch;

public class PriceWatchCreatorFragment extends Fragment
        implements SimpleDialogCancelListener, SimpleDialogListener {

    // argument key: whether the watch was started from a url sent by another app
    private static final String URL_SENT_FROM_OUTSIDE = "urlsentfromoutside";

    // passed parameter: mode, create from scratch or edit an existing watch
    private int mode;

    /**
     * Adds the mode and url-from-outside keys to the caller's bundle itself before attaching it.
     * Pass exactly one of the two mode constants: only MODE_EDIT_PARAMS takes the edit paths, and
     * only MODE_CREATE counts as create for the done, cancel and resume handling.
     */
    public static PriceWatchCreatorFragment newInstance(Bundle args,
            int mode, boolean isFromUrlIntent) {
        PriceWatchCreatorFragment f = new PriceWatchCreatorFragment();
        args.putInt("mode", mode);
        args.putBoolean(URL_SENT_FROM_OUTSIDE, isFromUrlIntent);
        f.setArguments(args);
        return f;
    }

    // the listener listening to this fragment
    private PriceWatchCreatorListener creatorListener;

    // host activity providing the action bar for this fragment
    private android.support.v7.app.ActionBarActivity actionBarHost;

    // the price watch being created or edited
    private PriceWatch watch;

    // UI elements
    public View mainView;
    private EditText descriptionField;
    private TextView freqLabel;
    SeekBar freqSeekBar;

    // spinner, dropdown to choose between seconds, minutes, hours, days, etc
    Spinner timeUnitSpinner;

    // offset of the previously selected time unit
    int baseFrequency;

    // whether the cancel dialog was showing
    boolean cancelWasShowing = false;
    // box warning about power use for short frequencies, and its fade animations
    LinearLayout powerSaveBox;
    Animation fadeInAnimation, fadeOutAnimation;

    // dialog for cancel when creating a new watch
    private SimpleDialogFragment cancelDialog;

    // saved state of the fragment (incase of rotation and such)
    private Bundle savedState = null;

    // set when the state captured on stop has to be used when saving the
    // instance state
    private boolean useSavedState;

    // we always keep the most current watch edit or watch creation up to now
    // in the fields and save that
    private void saveWatch() {
        // conceal the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);

        // get what the new watch fields will carry
        int newTimeUnitIndex = timeUnitSpinner.getSelectedItemPosition();
        // The seek bar holds a position within the selected unit. The stored frequency is that
        // unit's offset plus the position, e.g. offset 10 and progress 5 store 15.
        int offset = PriceUtils.unitOffset(newTimeUnitIndex);
        long newAlarmInMillis = PriceUtils.toMillis(newTimeUnitIndex,
                freqSeekBar.getProgress() + offset);
        long currentMillis = Calendar.getInstance().getTimeInMillis();

        // get old values
        int oldTimeUnitIndex = 0, oldAlarmFrequency = 0;
        // Old values are read before the watch is overwritten below. In create mode they stay at
        // their defaults and are never compared.
        String oldDescription = "";
        switch (mode) {
        case MODE_EDIT_PARAMS:
            oldAlarmFrequency = watch.alarmFrequency;
            oldTimeUnitIndex = watch.alarmTimeUnitIndex;
            oldDescription = watch.description;
            break;
        }

        // update watch now...
        // update current values of the watch itself given UI
        watch.alarmFrequency
                = offset + freqSeekBar.getProgress();
        watch.alarmTimeUnitIndex =
                timeUnitSpinner.getSelectedItemPosition();
        watch.alarmInMillis = newAlarmInMillis;
        watch.description = descriptionField.getText().toString();
        
        switch (mode) {
        case MODE_EDIT_PARAMS:
            // if nothing was changed, nothing to do.
            boolean freqChanged = !(oldAlarmFrequency ==
                    watch.alarmFrequency && oldTimeUnitIndex ==
                    watch.alarmTimeUnitIndex);
            boolean descChanged = !(oldDescription.equals(watch.description));
            
            // decide what event you'd like to police: changed
            // frequency/timeunit and/or changed description
            ContentValues contentValues = new ContentValues();
            // All four fields are written in either update. So a frequency change with a new
            // description saves both in one recheck call.
            contentValues.put("description", watch.description);
            contentValues.put("alarmfrequency", watch.alarmFrequency);
            contentValues.put("alarminmillis", watch.alarmInMillis);
            contentValues.put("alarmtimeunitindex", watch.alarmTimeUnitIndex);
            // if only description changed, just update the watch
            if (descChanged && !freqChanged) {
                PriceWatchesService.updatePriceWatch(watch.rowId,
                        contentValues, getActivity());
            } else if (freqChanged) {
                PriceWatchesService.updatePriceWatchAndRecheck(watch.rowId,
                        contentValues, getActivity());
            }
            // if there was nothing to change, don't even attempt.

            break;
        // Any mode other than edit creates a new watch. It starts enabled, and its creation and
        // current-price dates are both this moment.
        default:
            watch.enabled = true;
            watch.currentPriceDate = currentMillis;
            watch.creationDate = currentMillis;
            watch.regexType = "delay";
            PriceWatchesService.createPriceWatch(watch, getActivity());
        }
    }

    // possible approaches are create or edit
    public static final int MODE_CREATE = 2, MODE_EDIT_PARAMS = 1;

    // the frequency as the label and the default frequency preference word it
    public static String formatFreq(Resources res, int newFreq, int timeUnitIndex) {
        // newFreq also picks the plural form of the label.
        String freqString = "";

        // Indexes 0 to 3 are seconds, minutes, hours and days. Any other index leaves the label
        // empty.
        switch (timeUnitIndex) {
        case 0:
            freqString = res.getQuantityString(R.plurals.seconds, newFreq,
                    newFreq);
            break;
        case 1:
            freqString = res.getQuantityString(R.plurals.minutes, newFreq,
                    newFreq);
            break;
        case 2:
            freqString = res.getQuantityString(R.plurals.hours, newFreq,
                    newFreq);
            break;
        case 3:
            freqString = res.getQuantityString(R.plurals.days, newFreq,
                    newFreq);
            break;
        default:
            // nothing
        }
        return freqString;
    }

    // update the frequency label and show or hide the power save box
    void updateFreqLabel(int newFreq, int timeUnitIndex) {
        // set it
        freqLabel.setText(formatFreq(getResources(), newFreq, timeUnitIndex));

        // animate powersavebox on and off...
        // Seconds and minutes (indexes below 2) show the power warning. Hours and days hide it.
        if (timeUnitIndex < 2) {
            if (powerSaveBox.getVisibility() != View.VISIBLE) {
                // The box is INVISIBLE while a fade runs. The animation listeners settle it to
                // VISIBLE or GONE when the fade ends.
                powerSaveBox.setVisibility(View.INVISIBLE);
                powerSaveBox.startAnimation(fadeInAnimation);
            }
        } else if (powerSaveBox.getVisibility() != View.GONE) {
            powerSaveBox.setVisibility(View.INVISIBLE);
            powerSaveBox.startAnimation(fadeOutAnimation);
        }
    }

    // captures the current frequency selection for saving
    private Bundle captureState() {
        // Uses the same keys as the preference defaults, so the code that restores the state can
        // read either source.
        Bundle b = new Bundle();
        b.putInt(getString(R.string.pref_key_defaultfreq),
                freqSeekBar.getProgress() + baseFrequency);
        b.putInt(getString(R.string.pref_key_timeunitindex),
                timeUnitSpinner.getSelectedItemPosition());
        return b;
    }
    
    // shows the cancel dialog
    private void showCancelDialog() {
        // Any dialog still registered under the tag is dismissed first, so showing again after a
        // pause or rotation never stacks two.
        cancelDialog = (SimpleDialogFragment) getFragmentManager()
                .findFragmentByTag("canceldialogfragtag");
        if (cancelDialog != null)
            cancelDialog.dismissAllowingStateLoss();

        // Request code 1 is the value the three responders below check for.
        cancelDialog = SimpleDialogFragment
                .createBuilder(getActivity(), getFragmentManager())
                .setTitle(R.string.lbl_title_cancel_create)
                .setNegativeButtonText(R.string.lbl_cancel)
                .setPositiveButtonText(R.string.lbl_yes)
                .setTargetFragment(this,
                        1)
                .setCancelable(true)
                .setTag(
                        "canceldialogfragtag")
                .show();
        // Stays true until the dialog is answered, so onStart() can reopen it.
        cancelWasShowing = true;
    }

    // CORE FUNCTIONALITY...

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater
                .inflate(R.layout.fragment_price_watch_creator, container,
                        false);
        return v;
    }

    /**
     * The host activity must implement PriceWatchCreatorListener and extend
     * android.support.v7.app.ActionBarActivity. Otherwise attaching throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // we want the listener to be the activity.
        try {
            creatorListener = (PriceWatchCreatorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPriceWatchCreatedListener");
        }

        // we want the activity to host action bars
        try {
            actionBarHost = (android.support.v7.app.ActionBarActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must extend " +
                    "ActionBarActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the saved state for it
        if (savedInstanceState != null) {
            // A stash already held in memory wins over the one in the bundle.
            if (savedState == null)
                savedState = savedInstanceState.getBundle("manuallysavedstate");
            cancelWasShowing = savedInstanceState
                    .getBoolean("cancelwasshowing");
        }

        // get the mode
        mode = getArguments().getInt("mode");

        // we have our own menu interaction.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.price_watch_creator_editor, menu);
    }

    /**
     * Done always saves first. Create mode then reports onWatchCreated. Edit mode reports
     * onCreationCancelled after the save has already happened.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean proceed = true;

        switch (item.getItemId()) {
        case R.id.action_done_creating_editing:
            // save watch first
            saveWatch();

            // then call
            if (mode == MODE_CREATE) {
                Bundle args = getArguments();
                if (args.getBoolean(URL_SENT_FROM_OUTSIDE)) {
                    Toast.makeText(getActivity(), getString(R.string.tst_pwadded),
                            Toast.LENGTH_LONG)
                            .show();
                }

                creatorListener.onWatchCreated();
            } else
                creatorListener.onCreationCancelled();
            break;
        // Cancel never saves. Create mode asks for confirmation, while edit mode leaves at once.
        case R.id.action_cancel_creating_editing:
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);
            if (mode == MODE_CREATE)
                showCancelDialog();
            else
                creatorListener.onCreationCancelled();
            break;
        default:
            proceed = super.onOptionsItemSelected(item);
        }

        return proceed;
    }

    // ================================
    // R E S P O N D E R S
    // ================================

    // response for dialog on cancel.
    @Override
    public void onCancelled(int seqCode) {
        // Only request code 1 belongs to the cancel dialog. Other codes are ignored.
        if (seqCode == 1)
            cancelWasShowing = false;
    }

    // yes for dialog on cancel of price watch creation
    @Override
    public void onPositiveButtonClicked(int seqCode) {
        // "Yes" confirms dropping the new watch. Nothing is saved here, and onWatchCreated is only
        // the signal to leave.
        if (seqCode == 1)
            creatorListener.onWatchCreated();
    }

    // no for dialog on cancel of price watch creation
    @Override
    public void onNegativeButtonClicked(int seqCode) {
        if (seqCode == 1)
            cancelWasShowing = false;
    }

    // ================================
    // L I F E C Y C L E
    // ================================

    @Override
    public void onDestroyView() {
        // Drops the host and dialog references. A callback arriving after this would find
        // creatorListener null.
        super.onDestroyView();
        creatorListener = null;
        actionBarHost = null;
        cancelDialog = null;
    }

    /**
     * Relies on mode having been read already. It also needs a PriceWatch under the "pricewatch"
     * argument, since it is dereferenced below without a check.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainView = getActivity().findViewById(R.id.pc_main);
        mainView.requestFocus();

        // first get the watch this fragment is to manipulate, and its
        // placement on the view...
        watch = getArguments().getParcelable("pricewatch");
        switch (mode) {
        case MODE_EDIT_PARAMS:
            // ... new price then must be hid.
            getActivity().findViewById(R.id.pc_tx_dollarAmt)
                    .setVisibility(
                            View.GONE);
            getActivity().findViewById(R.id.pc_txlbl_watchPrice).setVisibility(
                    View.GONE);
            break;
        default:
            // ...original price must be shown
            ((TextView) getActivity().findViewById(R.id.pc_tx_dollarAmt))
                    .setText(watch.formatOriginalPrice());
        }

        // ... description filled in.
        descriptionField = (EditText) getActivity().findViewById(
                R.id.pc_et_description);
        descriptionField.clearFocus();
        descriptionField.setText(watch.description);
        descriptionField
                .setOnEditorActionListener(new EditorActionListener(this));

        // ...get the necessary elements for frequency input
        freqSeekBar = (SeekBar) getActivity().findViewById(R.id.incl_ct_sb_freqAmt);
        freqLabel = (TextView) getActivity().findViewById(R.id.incl_ct_tx_freqAmt);
        timeUnitSpinner = (Spinner) getActivity()
                .findViewById(R.id.incl_ct_sp_timeUnitAmt);

        // ...freq select filled in
        int initFreq, initTime;
        // A stash from a stop or rotation takes precedence. Otherwise edit mode uses the watch's
        // own values and create mode uses the preferences.
        if (savedState == null) {
            // mode is the important factor here for getting freq..
            switch (mode) {
            case MODE_EDIT_PARAMS:
                // if editing params, get the current ones from the price watch
                // itself.
                initFreq = watch.alarmFrequency;
                initTime = watch.alarmTimeUnitIndex;
                break;
            default:
                // ...but if creating a new pw, get the saved pw defaults set by
                // user in settings panel

                // what we have to read from preferences
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity()
                                .getApplicationContext());
                // If the user never set defaults, 6 and unit index 2 are used.
                initFreq = prefs.getInt(getString(R.string.pref_key_defaultfreq),
                        6);
                initTime = prefs.getInt(getString(R.string.pref_key_timeunitindex),
                        2);
            }
        } else {
            initFreq = savedState.getInt(getString(R.string.pref_key_defaultfreq));
            initTime = savedState
                    .getInt(getString(R.string.pref_key_timeunitindex));
        }

        // now we set these values on our spinner/freqSeekBar and get them where
        // they should have been
        // take the offset, max...
        int offsetValue, max;
        // The seek bar runs from 0 to remainingInUnit, and its position is the frequency minus the
        // unit's offset.
        offsetValue = PriceUtils.unitOffset(initTime);
        max = PriceUtils.remainingInUnit(initTime);

        // then set them respectively
        baseFrequency = offsetValue;
        // baseFrequency keeps the offset that TimeUnitSelectedListener uses to recover the
        // absolute frequency on a unit switch.
        freqSeekBar.setMax(max);
        freqSeekBar.setProgress(initFreq - offsetValue);
        timeUnitSpinner.setSelection(initTime);

        // Both listeners reach updateFreqLabel, which uses powerSaveBox and the fades assigned
        // below. No callback may run before this method ends.
        freqSeekBar.setOnSeekBarChangeListener(new FreqSeekBarListener(this));
        timeUnitSpinner.setOnItemSelectedListener(new TimeUnitSelectedListener(
                this));

        // ... power consumption box and animation
        powerSaveBox = (LinearLayout) getActivity().findViewById(
                R.id.incl_ct_ll_powersavebox);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_in_view_slow);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out_view_slow);
        fadeInAnimation.setAnimationListener(new ShowAnimationListener(this));
        fadeOutAnimation.setAnimationListener(new HideAnimationListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        switch (mode) {
        case MODE_EDIT_PARAMS:
            actionBarHost.getSupportActionBar().setTitle(R.string.tlt_editwatch);
            break;
        default:
            actionBarHost.getSupportActionBar().setTitle(R.string.tlt_watchprice);
        }
        // The extra action bar call is skipped when the watch was started from a url sent by
        // another app.
        if (!getArguments().getBoolean(URL_SENT_FROM_OUTSIDE))
            actionBarHost.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // we're about to be destroyed (on rotation, for instance) save our state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The views were never built, so whatever stash came in is passed through unchanged.
        if (freqSeekBar == null || timeUnitSpinner == null)
            // the views weren't initialized
            outState.putBundle("manuallysavedstate", savedState);
        else
            outState.putBundle("manuallysavedstate", useSavedState ? savedState
                    : captureState());
        outState.putBoolean("cancelwasshowing", cancelWasShowing);
        // Cleared after each save, so a later save without a stop in between captures the live
        // views.
        useSavedState = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Captures the selection while the views still exist and marks it for use by the next save.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (freqSeekBar != null && timeUnitSpinner != null) {
            savedState = captureState();
            useSavedState = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only create mode has a cancel dialog to restore.
        if(mode == MODE_CREATE && cancelWasShowing){
            showCancelDialog();
        }
    }

    // kill the cancel dialog (it is shown again if it was showing)
    @Override
    public void onStop() {
        super.onStop();

        // cancelWasShowing is left as is, so onStart() shows the dialog again.
        cancelDialog = (SimpleDialogFragment)
                getFragmentManager().findFragmentByTag("canceldialogfragtag");
        if (cancelDialog != null)
            cancelDialog.dismissAllowingStateLoss();
    }
}
