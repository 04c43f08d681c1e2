/*
 * Drives PriceEye's detail screen for one saved watch, opened by an ACTION_VIEW intent whose data
 * is the watch's content URI with its id appended. setUp saves the watch and builds the activity
 * before each test. The edit and discard helpers work the action bar menu, idle the main looper
 * and drain the intents the screen started, so the assertions that follow can read the row with
 * StartedServices.load. The tests cover saving an edit, the delete confirmation, and deleting a
 * second watch opened from the list after leaving the first.
 */
package net.lantalix.priceeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.lantalix.priceeye.lib.StartedServices;
import net.lantalix.priceeye.lib.PriceWatcher;
import net.lantalix.priceeye.providers.PriceWatchUris;

/**
 * A watch's details, opened from its VIEW URI as a notification opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDetailTest {
	/**
	 * The activity under test, built again by setUp for every test.
	 */
	private PriceEye activity;
	/**
	 * Row id of the watch saved in setUp; the tests load it again to check whether it survived.
	 */
	private long id;

	@Before
	public void setUp() throws Exception {
		Host.freshApp();
		id = StartedServices.saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		// This URI has the same shape PriceWatchesServiceTest expects in a price-drop
		// notification's content intent.
		Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, id));
		activity = Robolectric.buildActivity(PriceEye.class, view).setup().get();
		// setup() can return before the details are on screen, so the test waits until the detail
		// scroll view exists and is shown before any menu click.
		Host.waitFor(() -> activity.findViewById(R.id.pd_sv_maincontent) != null
				&& activity.findViewById(R.id.pd_sv_maincontent).isShown());
	}

	/** Edit, change what the user changes, Done; returns the checks it started. */
	private List<Intent> edit(String description, int frequencyStep) throws InterruptedException {
		// The editor's views can only be found by id once the main looper has run the menu action.
		shadowOf(activity).clickMenuItem(R.id.action_content_edit);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.pc_et_description)).setText(description);
		SeekBar frequency = (SeekBar) activity.findViewById(R.id.incl_ct_sb_freqAmt);
		// The step is added to the current progress, so a step of 0 keeps the saved frequency and
		// the test does not depend on where the seek bar starts.
		frequency.setProgress(frequency.getProgress() + frequencyStep);
		shadowOf(activity).clickMenuItem(R.id.action_done_creating_editing);
		// The drain comes straight after Done, so the returned list holds the intents the save
		// started; the first test compares it with an empty list and with a PriceWatcher start.
		List<Intent> checks = StartedServices.drain();
		// The editor has closed once its description field is gone from the view tree.
		Host.waitFor(() -> activity.findViewById(R.id.pc_et_description) == null);
		return checks;
	}

	@Test
	public void editingSavesOrRechecks() throws InterruptedException {
		// Changing only the description starts no check, and the saved frequency still reads 6.
		assertEquals(List.of(), edit("Red kettle", 0));
		assertEquals("Red kettle", StartedServices.load(id).description);
		assertEquals(6, StartedServices.load(id).alarmFrequency);

		// Two steps take the frequency from 6 to 8, and that change makes Done start PriceWatcher
		// as the first drained intent.
		List<Intent> checks = edit("Red kettle", 2);
		assertEquals(8, StartedServices.load(id).alarmFrequency);
		assertEquals(PriceWatcher.class.getName(), checks.get(0).getComponent().getClassName());
	}

	/** Discard, then Yes in the dialog that asks. */
	private void discard() {
		// Discard asks first, and the dialog exists only after the looper has run the menu action.
		shadowOf(activity).clickMenuItem(R.id.action_content_discard);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this price watch?", shadowOf(dialog).getTitle().toString());
		// The positive button confirms the delete; the idle and drain that follow come before any
		// test reads the row.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		StartedServices.drain();
	}

	@Test
	public void deleteDialogDeletes() throws InterruptedException {
		discard();

		// Loading a deleted row gives a rowId of 0, the marker these tests use for a watch that is
		// gone.
		assertEquals(0, StartedServices.load(id).rowId);
		// After the delete, the screen is back on the list, with no rows and the empty message
		// shown.
		Host.waitFor(() -> activity.findViewById(R.id.pl_tx_empty) != null && activity.findViewById(R.id.pl_tx_empty).isShown());
		assertEquals(0, ((ListView) activity.findViewById(R.id.pl_lv_pricewatches)).getCount());
		assertTrue(((TextView) activity.findViewById(R.id.pl_tx_empty)).getText().toString().startsWith("No price watches yet."));
	}

	@Test
	public void aWatchOpenedAfterAnotherShowsAndDeletesItself() throws InterruptedException {
		// Back leaves the details for the list, which holds one row: the Kettle from setUp.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.pl_lv_pricewatches);
		Host.waitFor(() -> list.getChildCount() == 1);
		// Saving a second watch while the list is shown grows it to two rows without rebuilding
		// the activity.
		long toaster = StartedServices.saveWatch("Toaster", "35.50", true, System.currentTimeMillis());
		Host.waitFor(() -> list.getChildCount() == 2);
		// The id passed is the Toaster's, so the details shown are those of the clicked row and
		// not of the watch in the starting VIEW intent.
		list.performItemClick(list.getChildAt(1), 1, toaster);
		Host.waitFor(() -> activity.findViewById(R.id.pd_sv_maincontent) != null
				&& activity.findViewById(R.id.pd_sv_maincontent).isShown());
		assertEquals("Toaster", ((TextView) activity.findViewById(R.id.pd_tx_description)).getText().toString());

		discard();

		// Only the Toaster is deleted; the Kettle keeps its id, so discard acts on the watch on
		// screen, not the one the activity started with.
		assertEquals(0, StartedServices.load(toaster).rowId);
		assertEquals(id, StartedServices.load(id).rowId);
	}
}
