/*
 * Shows one price watch read from the content provider and lets the user refresh, edit, delete,
 * open or report it from the action bar. onActivityCreated hides the content, builds the update
 * receiver and restarts loader 0. onLoadFinished hands the cursor to loadPriceWatch, which builds
 * the PriceWatch and fills the views through updateDisplay; the first load after each new view
 * also fades the content in over the spinner. onStart registers the receiver and re-shows any
 * dialog flagged as open. onStop unregisters it and dismisses both dialogs but keeps the flags, so
 * the next onStart brings them back. The small listener classes in this package read the
 * package-private fields.
 */
package net.lantalix.priceeye.chrome;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import simpledialog.SimpleDialogCancelListener;
import simpledialog.SimpleDialogFragment;
import simpledialog.SimpleDialogListener;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.lib.PriceWatchesService;
import net.lantalix.priceeye.obj.PriceWatch;
import net.lantalix.priceeye.providers.PriceWatchUris;
import net.lantalix.priceeye.providers.PriceEyeSchema;
import net.lantalix.priceeye.widget.ReportDialogFragment;

/**
 * Fragment used to view price watch details.
 */
public class PriceWatchDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SimpleDialogCancelListener, SimpleDialogListener {

    //
    // The watchId passed as an argument is used to load the price watch from the database with a loader.
    // When it is received, it is displayed in the main view.
    // Broadcasts from the PriceWatchesService about this watch (or about all watches being stopped)
    // cause the options menu to be refreshed.
    // The dialog states, the price watch and the report text are kept in the saved state bundle.
    //

    private ActionBarActivity actionBarActivity;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; changing one loses
     * that saved value on the next restore.
     */
    private static final String SAVEDPRICEWATCH_KEY = "savedpricewatch";
    private static final String SAVEDREPORTINFO_KEY = "savedreportinfo";
    private static final String DELETEDIALOGWASSHOWING_KEY = "deletedialogwasshowing";
    private static final String REPORTDIALOGWASSHOWING_KEY = "reportdialogwasshowing";
    /**
     * Row id of the watch, taken from the "pricewatch_id" argument in onCreate. It builds the
     * loader URI and the "refreshing" preference key, and the update receiver compares broadcast
     * extras against it.
     */
    long watchId;
    /**
     * Set in showDeleteDialog and cleared by the dialog answers for request code 1. onStart
     * re-shows the dialog while it is true.
     */
    private boolean deleteDialogShowing = false; // keeps track of whether the dialog is showing
    /**
     * True from showReportDialog until an answer for request code 2 arrives; onStart re-shows the
     * report dialog while it is true and priceWatch is known.
     */
    private boolean reportDialogShowing = false;
    /**
     * Text typed in the report dialog, copied out in onStop or restored from the bundle, then
     * passed back through setReportInfo; every answer for request code 2 sets it to null.
     */
    private String reportInfo;
    // will keep track of the dialog so we can dismiss it if we leave prematurely
    private ReportDialogFragment reportDialog;
    /**
     * Host activity, set in onAttach and again in onActivityCreated, and cleared in onDestroyView.
     */
    private PriceWatchDetailListener callbacks;
    /**
     * Null until restored in onCreate or loaded by loadPriceWatch; onStart, onOptionsItemSelected
     * and the share listener all read it.
     */
    PriceWatch priceWatch;
    /**
     * Created in onActivityCreated, registered in onStart, and unregistered in onStop and before a
     * confirmed delete.
     */
    private BroadcastReceiver updateReceiver;
    /**
     * Package-private so the fade listeners can reach the views that onActivityCreated finds.
     */
    View contentView;
    View loadingSpinner;
    /**
     * Set in onCreateView and cleared after the first reveal, so later loads into the same view
     * only refresh the text.
     */
    private boolean pendingReveal;
    /**
     * onStop and showDeleteDialog look the dialog up again by tag and store the result here.
     */
    private SimpleDialogFragment deleteDialog;

    /**
     * Queries only the row at CONTENT_URI with watchId appended, so watchId 7 reads CONTENT_URI/7,
     * further limited by DELETE_PENDING_FILTER; the cursor arrives in onLoadFinished.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        String selectionClause = PriceEyeSchema.DELETE_PENDING_FILTER;

        //
        // Create a query for a price watch
        //
        loader = new CursorLoader(
                getActivity(),
                ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, watchId),
                // no projection, will dump all columns
                null,
                selectionClause,
                // no selection args
                null,
                // no sort order
                null
        );

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    /**
     * Copies only the "pricewatch_id" long into a fresh bundle. args must not be null, and a
     * missing key gives id 0 because getLong defaults to 0.
     */
    public static PriceWatchDetailFragment newInstance(Bundle args) {

        PriceWatchDetailFragment fragment = new PriceWatchDetailFragment();
        // copy the watchId into the fragment's arguments bundle,
        // so it can be read as soon as the fragment is created
        long id;
        id = args.getLong("pricewatch_id");
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putLong("pricewatch_id", id);
        fragment.setArguments(fragmentArgs);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Every newly created view starts with a pending reveal, so after a return from the back
        // stack the content fades in again once the loader delivers.
        pendingReveal = true;

        View view = inflater.inflate(R.layout.fragment_price_watch_display, container, false);
        return view;
    }

    /**
     * Fills the detail views from priceWatch, which must be non-null. The views are looked up
     * through the activity, so the fragment layout must already be in the activity's hierarchy.
     */
    private void updateDisplay() {
        Resources res = getResources();
        String formattedString;
        ActionBarActivity activity = (ActionBarActivity)getActivity();
        TextView tvLongLabel = (TextView)activity.findViewById(R.id.pd_tx_description);
        ImageView ivTrendArrow = (ImageView)activity.findViewById(R.id.pd_iv_priceTrendArrow);
        TextView tvPriceCurrent = (TextView)activity.findViewById(R.id.pd_tx_currentPrice);
        TextView tvItemDescription = (TextView)activity.findViewById(R.id.pd_tx_currentPriceDate);
        TextView tvCurrentPriceStatus = (TextView)activity.findViewById(R.id.pd_tx_currentPriceStatus);
        TextView tvCurrentPriceChangeFromHigh = (TextView)activity.findViewById(R.id.pd_tx_currentPriceChangeHigh);
        TextView tvCurrentPriceChangeFromLow = (TextView)activity.findViewById(R.id.pd_tx_currentPriceChangeLow);
        TextView tvCurrentPriceChangeFromStart = (TextView)activity.findViewById(R.id.pd_tx_currentPriceChangeStart);
        TextView tvPriceAtStart = (TextView)activity.findViewById(R.id.pd_tx_startPrice);
        TextView tvDateAtStart = (TextView)activity.findViewById(R.id.pd_tx_startingPriceDate);
        TextView tvPriceLowest = (TextView)activity.findViewById(R.id.pd_tx_lowestPrice);
        TextView tvDateLowest = (TextView)activity.findViewById(R.id.pd_tx_lowestPriceDate);
        TextView tvPriceHighest = (TextView)activity.findViewById(R.id.pd_tx_highestPrice);
        TextView tvDateHighest = (TextView)activity.findViewById(R.id.pd_tx_highestPriceDate);
        TextView tvLastCheckElapsedTime = (TextView)activity.findViewById(R.id.pd_tx_lastCheckElapsedTime);
        TextView tvLastCheckDateTime = (TextView)activity.findViewById(R.id.pd_tx_lastCheckDate);
        TextView tvAutomaticChecking = (TextView)activity.findViewById(R.id.pd_tx_autocheckingstatus);
        TextView tvRechecksEvery = (TextView)activity.findViewById(R.id.pd_tx_frequency);
        TextView tvStatus = (TextView)activity.findViewById(R.id.pd_tx_status);
        TextView tvRecommendations = (TextView)activity.findViewById(R.id.pd_tx_recommendation);
        ImageView ivWarning = (ImageView)activity.findViewById(R.id.pd_iv_warning);
        TextView tvWarningLabel = (TextView)activity.findViewById(R.id.pd_txlbl_warning);
        ImageButton btnRescanPrices = (ImageButton)activity.findViewById(R.id.pd_iv_rescanprices);
        RelativeLayout rlRecommendBox = (RelativeLayout)activity.findViewById(R.id.pd_rl_recommendbox);
        boolean bAutomationEnabled;
        boolean bPowerLow;
        boolean bDisableWhenLowPower;

        tvLongLabel.setText(priceWatch.description);
        tvPriceCurrent.setText(priceWatch.formatCurrentPrice());
        int trend;
        trend = PriceWatch.comparePrices(priceWatch.currentPrice, priceWatch.lastPrice);
        // A trend of 0, meaning equal prices, leaves the arrow showing whatever image it already
        // had.
        if (trend > 0)
            ivTrendArrow.setImageResource(R.drawable.ic_up);
        else if (trend < 0)
            ivTrendArrow.setImageResource(R.drawable.ic_down);
        tvCurrentPriceChangeFromStart.setText(priceWatch.describeStartingPrice(activity));
        // The branches are tested in order, so a watch whose current price is both highest and
        // lowest, such as one with a single price, gets the highest-price styling.
        if (priceWatch.isCurrentAtHighest())
        {
            tvCurrentPriceStatus.setTextColor(res.getColor(R.color.pricehighred));
            tvCurrentPriceStatus.setText(getString(R.string.lbl_price_same_as_high));
            tvCurrentPriceStatus.setVisibility(View.VISIBLE);
            tvCurrentPriceChangeFromLow.setText(priceWatch.describeLowestPrice(activity));
            tvCurrentPriceChangeFromLow.setVisibility(View.VISIBLE);
            tvCurrentPriceChangeFromHigh.setVisibility(View.GONE);
        }
        else if (priceWatch.isCurrentAtLowest())
        {
            tvCurrentPriceStatus.setTextColor(res.getColor(R.color.pricelowgreen));
            tvCurrentPriceStatus.setText(getString(R.string.lbl_price_same_as_low));
            tvCurrentPriceStatus.setVisibility(View.VISIBLE);
            tvCurrentPriceChangeFromHigh.setText(priceWatch.describeHighestPrice(activity));
            tvCurrentPriceChangeFromHigh.setVisibility(View.VISIBLE);
            tvCurrentPriceChangeFromLow.setVisibility(View.GONE);
        }
        else if (PriceWatch.parsePrice(priceWatch.highestPrice) > 0.0)
        {
            tvCurrentPriceStatus.setVisibility(View.GONE);
            tvCurrentPriceChangeFromHigh.setText(priceWatch.describeHighestPrice(activity));
            tvCurrentPriceChangeFromHigh.setVisibility(View.VISIBLE);
            tvCurrentPriceChangeFromLow.setText(priceWatch.describeLowestPrice(activity));
            tvCurrentPriceChangeFromLow.setVisibility(View.VISIBLE);
        }
        else
        {
            tvCurrentPriceStatus.setVisibility(View.GONE);
            tvCurrentPriceChangeFromLow.setVisibility(View.GONE);
            tvCurrentPriceChangeFromHigh.setVisibility(View.GONE);
        }
        // The "same as start" line shows only when both extremes are known and the current price
        // equals the start but neither extreme. For example, start 10, low 8, high 12 and current
        // 10 shows it, while current 12 does not.
        if (priceWatch.isCurrentAtOriginal() && priceWatch.highestPrice != null && priceWatch.lowestPrice != null && !priceWatch.currentPrice.equals(priceWatch.highestPrice) && !priceWatch.currentPrice.equals(priceWatch.lowestPrice))
        {
            tvCurrentPriceChangeFromStart.setVisibility(View.VISIBLE);
            tvCurrentPriceChangeFromStart.setText(getString(R.string.lbl_price_same_as_start));
        }
        else
            tvCurrentPriceChangeFromStart.setVisibility(View.GONE);
        // Each date label passes two arguments to its format string: the formatted date itself and
        // a second form built with the activity.
        tvItemDescription.setText(getString(R.string.lbl_since, priceWatch.formatCurrentPriceDate(), priceWatch.formatCurrentPriceDate(activity)));
        tvPriceAtStart.setText(priceWatch.formatOriginalPrice());
        tvDateAtStart.setText(getString(R.string.lbl_on, priceWatch.formatCreationDate(), priceWatch.formatCreationDate(activity)));
        tvPriceHighest.setText(priceWatch.formatHighestPrice());
        tvPriceLowest.setText(priceWatch.formatLowestPrice());
        // Dates for the extremes appear only when both the highest and lowest prices are set.
        if (priceWatch.highestPrice != null && priceWatch.lowestPrice != null)
        {
            tvDateHighest.setVisibility(View.VISIBLE);
            tvDateLowest.setVisibility(View.VISIBLE);
            tvDateHighest.setText(getString(R.string.lbl_on, priceWatch.formatHighestPriceDate(), priceWatch.formatHighestPriceDate(activity)));
            tvDateLowest.setText(getString(R.string.lbl_on, priceWatch.formatLowestPriceDate(), priceWatch.formatLowestPriceDate(activity)));
        }
        else
        {
            tvDateHighest.setVisibility(View.GONE);
            tvDateLowest.setVisibility(View.GONE);
        }
        // A lastWatchDate of 0 means the watch has never been checked. Error styling is applied
        // first, and only status 0 reverts it. Any other status keeps the error styling, and the
        // recommendation text is left as it was.
        if (priceWatch.lastWatchDate != 0)
        {
            tvLastCheckElapsedTime.setText(priceWatch.formatLastWatchDate(activity));
            tvLastCheckDateTime.setText(priceWatch.formatLastWatchDate());
            tvLastCheckDateTime.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.VISIBLE);
            tvRecommendations.setVisibility(View.VISIBLE);
            rlRecommendBox.setVisibility(View.VISIBLE);
            tvStatus.setTextColor(res.getColor(R.color.statuserrortextred));
            ivWarning.setVisibility(View.VISIBLE);
            tvWarningLabel.setVisibility(View.VISIBLE);
            switch (priceWatch.lastWatchStatus)
            {
                case 0:		// no errors
                    tvStatus.setText(getString(R.string.status_noerrors));
                    tvStatus.setTextColor(res.getColor(R.color.statusgood));
                    tvRecommendations.setVisibility(View.GONE);
                    rlRecommendBox.setVisibility(View.GONE);
                    ivWarning.setVisibility(View.GONE);
                    tvWarningLabel.setVisibility(View.GONE);
                    btnRescanPrices.setVisibility(View.GONE);
                    break;
                case 1:		// no internet access
                    tvStatus.setText(getString(R.string.status_nointernet));
                    tvRecommendations.setText(getString(R.string.recommend_nointernet));
                    btnRescanPrices.setVisibility(View.GONE);
                    break;
                case 2:		// no good match found
                    tvStatus.setText(getString(R.string.status_nogoodmatchfound));
                    tvRecommendations.setText(getString(R.string.recommend_nogoodmatchfound));
                    // Statuses 2 and 3 are the only ones that make the rescan button visible;
                    // onResume wires that button to SharePriceWatchClickListener.
                    btnRescanPrices.setVisibility(View.VISIBLE);
                    break;
                case 3:		// no prices found
                    tvStatus.setText(getString(R.string.status_nopricesfound));
                    tvRecommendations.setText(getString(R.string.recommend_nopricesfound));
                    btnRescanPrices.setVisibility(View.VISIBLE);
                    break;
                case 4:		// errors on page
                    tvStatus.setText(getString(R.string.status_errorsonpage));
                    tvRecommendations.setText(getString(R.string.recommend_errorsonpage));
                    btnRescanPrices.setVisibility(View.GONE);
                    break;
                case 5:		// timed out
                    tvStatus.setText(getString(R.string.status_timedout));
                    tvRecommendations.setText(getString(R.string.recommend_timedout));
                    btnRescanPrices.setVisibility(View.GONE);
                    break;
                case 6:		// error connecting
                    tvStatus.setText(getString(R.string.status_errorconnecting));
                    tvRecommendations.setText(getString(R.string.recommend_errorconnecting));
                    btnRescanPrices.setVisibility(View.GONE);
                    break;
            }
        }
        else
        {
            tvLastCheckElapsedTime.setText(getString(R.string.lbl_never));
            tvStatus.setVisibility(View.GONE);
            tvRecommendations.setVisibility(View.GONE);
            tvLastCheckDateTime.setVisibility(View.GONE);
        }
        // Automatic checking reads as on only when three things hold: the global switch is on
        // (default true), the watch is enabled, and the low-power option (default true) and
        // low-battery flag (default false) are not both set. With everything enabled and the
        // battery flag set, the battery-low variant of the off label is shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        bAutomationEnabled = prefs.getBoolean(getString(R.string.pref_key_enablepricewatches), true);
        bDisableWhenLowPower = prefs.getBoolean(getString(R.string.pref_key_disablelowpower), true);
        bPowerLow = prefs.getBoolean(getString(R.string.pref_key_low_battery), false);
        if (bAutomationEnabled && priceWatch.enabled && !(bDisableWhenLowPower && bPowerLow))
        {
            tvAutomaticChecking.setTextAppearance(activity, android.R.style.TextAppearance_Large);
            tvAutomaticChecking.setText(getString(R.string.lbl_auto_checking_on));
            tvAutomaticChecking.setTextColor(Color.BLACK);
            tvRechecksEvery.setTextColor(Color.BLACK);
        }
        else
        {
            tvAutomaticChecking.setText(getString(R.string.lbl_auto_checking_off));
            if (bAutomationEnabled && priceWatch.enabled && bDisableWhenLowPower && bPowerLow)
                tvAutomaticChecking.setText(getString(R.string.lbl_auto_checking_off_battery_low));
            tvAutomaticChecking.setTextColor(Color.RED);
            tvRechecksEvery.setTextColor(Color.GRAY);
        }
        // The watch's interval count and unit index become the matching plural string.
        formattedString = formatFrequency(priceWatch.alarmFrequency, priceWatch.alarmTimeUnitIndex);
        tvRechecksEvery.setText(formattedString);
    }

    /**
     * Throws ClassCastException unless the host implements PriceWatchDetailListener and extends
     * ActionBarActivity. Editing, delete notification and the action bar setup in onResume need
     * both references.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            callbacks = (PriceWatchDetailListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        try
        {
            actionBarActivity = (ActionBarActivity)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must extend ActionBarActivity");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the dialog flags, the last loaded watch and the report text, so onStart can
        // redraw and re-show dialogs before the loader has delivered.
        super.onCreate(savedInstanceState);

        // the watchId might have been passed as an argument bundle;
        // if it was, we'll scoop it up.
        if (getArguments() != null)
        {
            // Without arguments, watchId stays 0.
            watchId = getArguments().getLong("pricewatch_id");
        }
        if (savedInstanceState != null)
        {
            // we're restoring, check to see if the dialogs were showing when we were killed
            deleteDialogShowing = savedInstanceState.getBoolean(DELETEDIALOGWASSHOWING_KEY);
            reportDialogShowing = savedInstanceState.getBoolean(REPORTDIALOGWASSHOWING_KEY);
            priceWatch = savedInstanceState.getParcelable(SAVEDPRICEWATCH_KEY);
            reportInfo = savedInstanceState.getString(SAVEDREPORTINFO_KEY);
        }
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * A null or empty cursor leaves the spinner showing and priceWatch unchanged. A row is still
     * copied into priceWatch while detached, so the next onStart can draw it.
     */
    public void loadPriceWatch(Loader<Cursor> loader, Cursor cursor) {
        //
        // called when the loader is done loading the data that we need.
        // we check for a cursor and a record before displaying anything.
        //
        if (cursor != null)
        {
            if (cursor.moveToFirst()) {
                priceWatch = new PriceWatch(cursor);
                // only touch the views if the fragment is attached
                if (isAdded())
                {
                    updateDisplay();
                    if (pendingReveal)
                    {
                        revealContent();
                        pendingReveal = false;
                    }
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        loadPriceWatch(loader, cursor);
    }

    /**
     * Runs again each time supportInvalidateOptionsMenu is called, which onStart and the update
     * receiver do.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem mi;
        SharedPreferences prefs;
        ImageButton btnRefresh;
        ImageView ivRefreshX;
        View actionViewRefresh;

        mi = menu.findItem(R.id.action_refresh);
        // The key is "refreshing" followed by the id, so watch 42 checks "refreshing42"; only
        // whether the key exists matters, not its value.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The custom action view is attached first so its button and overlay image can be found;
        // the idle branch removes it again.
        MenuItemCompat.setActionView(mi, R.layout.menu_item_refresh);
        actionViewRefresh = MenuItemCompat.getActionView(mi);
        btnRefresh = (ImageButton)actionViewRefresh.findViewById(R.id.pi_ibn_refresh);
        ivRefreshX = (ImageView)actionViewRefresh.findViewById(R.id.pi_iv_refresh_x);

        // a "refreshing" preference for this watch means a check is in progress
        if (prefs.contains("refreshing" + watchId))
        {
            // While a check is running, tapping the spinning action view starts another check for
            // this watch through RefreshClickListener.
            actionViewRefresh.setOnClickListener(new RefreshClickListener(this));
            btnRefresh.setImageResource(R.drawable.ic_button_refreshing);
            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.refreshing_rotation);
            btnRefresh.startAnimation(rotation);
            ivRefreshX.setVisibility(View.VISIBLE);
        }
        else
        {
            btnRefresh.setOnClickListener(null);
            btnRefresh.clearAnimation();
            // Removing the action view lets the item draw from the menu resource again, and a tap
            // then reaches onOptionsItemSelected.
            MenuItemCompat.setActionView(mi, null);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.price_watch_display, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bReturnCode = true;
        Intent surfTheWebIntent;
        Bundle b;

        // Until priceWatch is known, every item goes to the superclass, so refresh, delete, edit,
        // web and report do nothing here.
        if (priceWatch == null)
            // without a price watch, let the superclass handle the item
            bReturnCode = super.onOptionsItemSelected(item);
        else
        {
            switch (item.getItemId())
            {
                case R.id.action_refresh:
                    // Makes the same call as RefreshClickListener, through the application
                    // context.
                    PriceWatchesService.startPriceWatcherForWatch(getActivity().getApplicationContext(), watchId);
                    break;
                case R.id.action_content_discard:
                    showDeleteDialog(priceWatch.description);
                    break;
                case R.id.action_content_edit:
                    b = new Bundle();
                    // The editor receives the whole watch parcel under "pricewatch"; the host
                    // decides how to open it.
                    b.putParcelable("pricewatch", priceWatch);
                    callbacks.openEditor(b);
                    break;
                case R.id.action_web_site:
                    // The watch URL is handed to whatever app handles ACTION_VIEW for it.
                    surfTheWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(priceWatch.url));
                    startActivity(surfTheWebIntent);
                    break;
                case R.id.action_report_error:
                    showReportDialog();
                    break;
                default:
                    bReturnCode = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return bReturnCode;
    }

    /**
     * Uses the same tag, "deletedialogfrag", as onStop. Request code 1 is the value the dialog
     * answers switch on for this dialog.
     */
    public void showDeleteDialog(String title) {
        // do we have a recreated dialog?
        deleteDialog = (SimpleDialogFragment)getFragmentManager().findFragmentByTag("deletedialogfrag");
        // A dialog with this tag may already exist, for example one restored by the fragment
        // manager after recreation; dismissing it first keeps only one on screen.
        if (deleteDialog != null)
            deleteDialog.dismissAllowingStateLoss();
        deleteDialog =
                SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager()).setMessage(title).setTitle(
                        R.string.lbl_title_delete_conf)
                        .setNegativeButtonText(R.string.lbl_cancel)
                        .setPositiveButtonText(R.string.lbl_yes)
                        .setTargetFragment(this, 1)
                        .setTag("deletedialogfrag").show();
        deleteDialogShowing = true;
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        switch (requestCode) {
            case 1:		// the delete conf dialog
                deleteDialogShowing = false;
                // make sure our updater isn't reviving the price watch by watching it again
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
                // The loaded watch's rowId and creationDate identify what to delete; within this
                // code, showDeleteDialog is only called once priceWatch is set.
                PriceWatchesService.deletePriceWatch(priceWatch.rowId, priceWatch.creationDate, getActivity());
                if (callbacks != null)
                    callbacks.onWatchDeleted();
                break;
            case 2:
                reportDialogShowing = false;
                reportInfo = null;
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        switch (requestCode) {
            case 1:		// the delete conf dialog
                deleteDialogShowing = false;
                break;
            case 2:
                reportDialogShowing = false;
                reportInfo = null;
                break;
        }
    }

    /**
     * Same as onNegativeButtonClicked: flags and report text only.
     */
    @Override
    public void onCancelled(int requestCode) {
        switch (requestCode) {
            case 1:		// the delete conf dialog
                deleteDialogShowing = false;
                break;
            case 2:
                reportDialogShowing = false;
                reportInfo = null;
                break;
        }
    }

    /**
     * Dropping callbacks here is what makes onPositiveButtonClicked skip onWatchDeleted after the
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        actionBarActivity = null;
        callbacks = null;
        // Dialog references are dropped; onStop and the show methods look the dialogs up again by
        // tag.
        deleteDialog = null;
        reportDialog = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The editor replaces this screen, so its view comes back without onAttach: take the host
        // back that onDestroyView dropped.
        callbacks = (PriceWatchDetailListener)getActivity();
        actionBarActivity = (ActionBarActivity)getActivity();
        contentView = getActivity().findViewById(R.id.pd_sv_maincontent);
        loadingSpinner = getActivity().findViewById(R.id.pd_pb_loading_spinner);
        // The content stays hidden, with the spinner showing, until loadPriceWatch calls
        // revealContent.
        contentView.setVisibility(View.GONE);
        // onStart registers this instance, so onActivityCreated must have run before onStart uses
        // the receiver.
        updateReceiver = new PriceWatchUpdateReceiver(this);
        // restartLoader discards any earlier loader with id 0, so each new view gets a fresh query
        // using the current watchId.
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // actionBarActivity is non-null here because onActivityCreated set it again after any
        // onDestroyView.
        actionBarActivity.getSupportActionBar().setTitle(R.string.tlt_details);
        actionBarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The rescan button, visible for statuses 2 and 3, starts the share flow of
        // SharePriceWatchClickListener.
        ImageButton btnShareWithPe = (ImageButton)getActivity().findViewById(R.id.pd_iv_rescanprices);
        btnShareWithPe.setOnClickListener(new SharePriceWatchClickListener(this));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DELETEDIALOGWASSHOWING_KEY, deleteDialogShowing);
        outState.putBoolean(REPORTDIALOGWASSHOWING_KEY, reportDialogShowing);
        // Saving the watch lets onCreate restore it, so onStart can redraw without waiting for the
        // loader.
        if (priceWatch != null)
            outState.putParcelable(SAVEDPRICEWATCH_KEY, priceWatch);
        // Report text is saved only while the dialog is flagged as showing and a dialog reference
        // is held; its text is read from that dialog.
        if (reportDialogShowing && reportDialog != null)
            outState.putString(SAVEDREPORTINFO_KEY, reportDialog.getReportInfo());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only broadcasts with action "receivebcastpricewatcher" reach the receiver, which then
        // checks the watch id itself.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("receivebcastpricewatcher"));
        // Refreshing the menu picks up a check that started or finished while the fragment was
        // stopped.
        getActivity().supportInvalidateOptionsMenu();
        if (priceWatch != null)
            updateDisplay();
        // restore delete dialog
        if (deleteDialogShowing && priceWatch != null)
            showDeleteDialog(priceWatch.description);
        // Both dialogs need priceWatch: the delete dialog shows its description and the report
        // dialog takes the whole watch.
        if (reportDialogShowing && priceWatch != null) {
            showReportDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops menu refreshes while the fragment is not visible; onStart registers the receiver
        // again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        // dismiss the dialog if it was showing
        deleteDialog = (SimpleDialogFragment)getFragmentManager().findFragmentByTag("deletedialogfrag");
        // The showing flags are left as they are, so this dismissal is undone by the next onStart.
        if (deleteDialog != null)
            deleteDialog.dismissAllowingStateLoss();
        // dismiss the report dialog if it was showing
        reportDialog = (ReportDialogFragment)getFragmentManager().findFragmentByTag("reportdialogfrag");
        if (reportDialog != null) {
            // The typed text is copied out before dismissing, so showReportDialog can pass it back
            // in.
            reportInfo = reportDialog.getReportInfo();
            reportDialog.dismissAllowingStateLoss();
        }
    }

    // fades the content in and the loading spinner out
    private void revealContent() {

        Animation fadeInAnim;
        Animation fadeOutAnim;

        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_view);
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_view);
        fadeInAnim.setAnimationListener(new ContentFadeInListener(this));
        contentView.startAnimation(fadeInAnim);
        // The spinner keeps its layout space until LoadingFadeListener sets it to GONE at the end
        // of its fade.
        fadeOutAnim.setAnimationListener(new LoadingFadeListener(this));
        loadingSpinner.startAnimation(fadeOutAnim);
    }

    /**
     * Unit index 0 to 3 picks seconds, minutes, hours or days. The count serves as both the plural
     * quantity and the format argument, so (15, 1) yields the minutes plural for 15. Any other
     * index returns an empty string.
     */
    private String formatFrequency(int trend, int tfunits) {

        final Resources res = getActivity().getResources();
        String unitstr = "";

        switch (tfunits)
        {
            case 0:		// seconds
                unitstr = res.getQuantityString(R.plurals.seconds, trend, trend);
                break;
            case 1:		// minutes
                unitstr = res.getQuantityString(R.plurals.minutes, trend, trend);
                break;
            case 2:		// hours
                unitstr = res.getQuantityString(R.plurals.hours, trend, trend);
                break;
            case 3:		// days
                unitstr = res.getQuantityString(R.plurals.days, trend, trend);
                break;
        }
        return unitstr;
    }

    /**
     * Passes the watch and any saved reportInfo so typed text survives a stop. Request code 2 is
     * the value the dialog answers switch on for this dialog.
     */
    public void showReportDialog() {

        // do we have a recreated dialog?
        reportDialog = (ReportDialogFragment)getFragmentManager().findFragmentByTag("reportdialogfrag");
        // As in showDeleteDialog, any dialog already under this tag is dismissed so only the new
        // one remains.
        if (reportDialog != null)
            reportDialog.dismissAllowingStateLoss();

        reportDialog = (ReportDialogFragment)
                ReportDialogFragment.createBuilder(getActivity(), getFragmentManager()).setPriceWatch(priceWatch).setReportInfo(reportInfo).setTitle(
                        R.string.lbl_title_report_price_check)
                        .setMessage(R.string.lbl_report_price_check)
                        .setNegativeButtonText(R.string.lbl_cancel)
                        .setPositiveButtonText(R.string.lbl_send).setTargetFragment(this, 2)
                        .setTag("reportdialogfrag").show();

        // Set after show so onStop, onSaveInstanceState and onStart treat the report dialog as
        // open.
        reportDialogShowing = true;
    }
}
