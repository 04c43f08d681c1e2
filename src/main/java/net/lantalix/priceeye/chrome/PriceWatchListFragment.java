package net.lantalix.priceeye.chrome;

import android.app.Activity;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.lib.PriceWatchAdapter;
import net.lantalix.priceeye.providers.PriceEyeSchema;
import net.lantalix.priceeye.providers.PriceWatchUris;

/**
 * The first screen: every price watch not pending deletion, loaded under id 1 in the activity's
 * loader manager. A row opens its watch through callback. Discarded rows are hidden at once and
 * deleted for good by pendingDiscard, unless the undo button of discardDialog comes first.
 */
public class PriceWatchListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	// how long discarded watches can be brought back before they are deleted
	private static final int DISCARD_DELAY = 5000;

	ListView listView;
	PriceWatchAdapter cursorAdapter;
	BundleCallback callback;
	int discardCount = 0;
	Crouton discardDialog;
	WeakDialogRunnable pendingDiscard;
	private TextView emptyView;
	private WatchListUpdateReceiver updateReceiver;

	PriceWatchAdapter getAdapter() {
		return cursorAdapter;
	}

	/**
	 * Restarts the loader under the given id, so the list shows the provider's rows as they are now.
	 */
	public void reloadList(int id) {
		getActivity().getSupportLoaderManager().restartLoader(id, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is no BundleCallback gets no row clicks.
		if (activity instanceof BundleCallback) {
			callback = (BundleCallback) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cursorAdapter = new PriceWatchAdapter(getActivity(), null);
		updateReceiver = new WatchListUpdateReceiver(this);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_price_watch_list, container, false);
		listView = (ListView) view.findViewById(R.id.pl_lv_pricewatches);
		listView.setAdapter(cursorAdapter);
		listView.setOnItemClickListener(new PriceWatchItemClickListener(this));
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new WatchListActionModeListener(this));

		// The empty text says how to add a watch; its img tag names a drawable of this package.
		emptyView = (TextView) view.findViewById(R.id.pl_tx_empty);
		emptyView.setText(Html.fromHtml(getString(R.string.lbl_empty_list), new DrawableImageGetter(this), null));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getSupportLoaderManager().initLoader(1, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), PriceWatchUris.CONTENT_URI, null,
				PriceEyeSchema.DELETE_PENDING_FILTER, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		cursorAdapter.swapCursor(cursor);
		// The empty text shows only once the rows are known to be none.
		if (listView != null) {
			listView.setEmptyView(emptyView);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		cursorAdapter.swapCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.price_watch_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh_all:
			// The rows shown are checked; while none are loaded yet, every watch is.
			Runnable refresh;
			if (cursorAdapter.getCursor() != null) {
				refresh = new WatchIdsRunnable(this);
			} else {
				refresh = new RefreshRunnable(this);
			}
			new Thread(refresh).start();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows how many watches were discarded, with an undo button, and deletes them for good after
	 * DISCARD_DELAY. A later discard adds to the count and starts the delay again.
	 */
	void onWatchesDiscarded(int count) {
		Activity activity = getActivity();
		Handler handler = activity.getWindow().getDecorView().getHandler();
		discardCount += count;
		if (discardDialog != null) {
			// cancel() leaves the lifecycle callback out, so the count stays
			discardDialog.cancel();
		}
		if (pendingDiscard != null) {
			handler.removeCallbacks(pendingDiscard);
		}

		View bar = activity.getLayoutInflater().inflate(R.layout.crouton_discarded, null);
		((TextView) bar.findViewById(R.id.pl_tx_discarded)).setText(getResources().getQuantityString(
				R.plurals.discarded_pricewatches, discardCount, discardCount));
		bar.findViewById(R.id.pl_bn_undo).setOnClickListener(new ClearClickListener(this));

		// It stays until undone or until pendingDiscard hides it.
		discardDialog = Crouton.make(activity, bar);
		discardDialog.setConfiguration(new Configuration.Builder()
				.setDuration(Configuration.DURATION_INFINITE).build());
		discardDialog.setLifecycleCallback(new DismissListener(this));
		discardDialog.show();

		pendingDiscard = new WeakDialogRunnable(discardDialog, activity);
		handler.postDelayed(pendingDiscard, DISCARD_DELAY);
	}

	@Override
	public void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
				new IntentFilter("receivebcastpricewatcher"));
		// Checks may have started or ended while the list was away.
		cursorAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Leaving the list stores when it was last seen: PriceWatchAdapter highlights the prices that
	 * changed since.
	 */
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
				.putLong(getString(R.string.pref_key_list_last_viewed_date), System.currentTimeMillis())
				.apply();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView = null;
		emptyView = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}
}
