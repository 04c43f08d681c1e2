/*
 * Starts PriceEye with no intent, as the launcher does, over watches saved beforehand. It checks
 * the list rows, the detail screen a row click opens, and a discard that offers undo before
 * deleting. startWith builds the activity only after the test has saved its rows and waits for the
 * given number of children. discardFirstRow checks the first row, presses discard and waits for
 * the undo button. Looper time is then advanced to see the undo offer run out.
 */
package net.lantalix.priceeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.lantalix.priceeye.lib.StartedServices;
import net.lantalix.priceeye.obj.PriceWatch;

/**
 * The first screen as the launcher starts it: the saved watches, a row's details, and discarding.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchListTest {
	private PriceEye activity;
	/**
	 * Set by startWith; child indexes follow the order in which the watches were saved.
	 */
	private ListView list;

	@Before
	public void setUp() throws ReflectiveOperationException {
		Host.freshApp();
	}

	/**
	 * rows must equal the number of watches saved before the call, or the wait never sees that
	 * child count.
	 */
	private void startWith(final int rows) throws InterruptedException {
		activity = Robolectric.buildActivity(PriceEye.class).setup().get();
		list = (ListView) activity.findViewById(R.id.pl_lv_pricewatches);
		Host.waitFor(() -> list.getChildCount() == rows);
	}

	/**
	 * Reads the text of a TextView found by id inside a row view; the cast fails if the id names
	 * some other view type.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void startsOnTheListShowingSavedWatches() throws InterruptedException {
		StartedServices.saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		StartedServices.saveWatch("Toaster", "35.50", true, System.currentTimeMillis());

		startWith(2);

		// The list screen is titled PriceEye, while the detail screen is titled Details.
		assertEquals("PriceEye", activity.getSupportActionBar().getTitle());
		assertEquals("Kettle", text(list.getChildAt(0), R.id.pi_tx_description));
		// The expected price comes from PriceWatch.formatPrice on the saved string, so the test
		// follows that method's format instead of fixing one here.
		assertEquals(PriceWatch.formatPrice("20.00", 0), text(list.getChildAt(0), R.id.pi_tx_currentPrice));
		assertEquals("Toaster", text(list.getChildAt(1), R.id.pi_tx_description));
		// With rows present, the empty message view is there but not shown.
		assertFalse(activity.findViewById(R.id.pl_tx_empty).isShown());
	}

	@Test
	public void rowOpensItsDetails() throws InterruptedException {
		StartedServices.saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		startWith(1);

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Host.waitFor(() -> activity.findViewById(R.id.pd_sv_maincontent) != null
				&& activity.findViewById(R.id.pd_sv_maincontent).isShown());

		assertEquals("Details", activity.getSupportActionBar().getTitle());
		assertEquals("Kettle", ((TextView) activity.findViewById(R.id.pd_tx_description)).getText().toString());
	}

	private void discardFirstRow() throws InterruptedException {
		// Checking a row and idling makes the discard action findable as a view, so it is clicked
		// with performClick and not with clickMenuItem.
		list.setItemChecked(0, true);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.action_content_discard).performClick();
		StartedServices.drain();
		// A discard leaves one row in view and puts the undo button on screen.
		Host.waitFor(() -> list.getChildCount() == 1 && activity.findViewById(R.id.pl_bn_undo) != null);
	}

	@Test
	public void discardCanBeUndoneElseIsDeleted() throws InterruptedException {
		long kettle = StartedServices.saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		StartedServices.saveWatch("Toaster", "35.50", true, System.currentTimeMillis());
		startWith(2);

		discardFirstRow();
		// The message counts the rows discarded: one here.
		assertEquals("1 price watch deleted", ((TextView) activity.findViewById(R.id.pl_tx_discarded)).getText().toString());
		activity.findViewById(R.id.pl_bn_undo).performClick();
		StartedServices.drain();
		Host.waitFor(() -> list.getChildCount() == 2);
		// After undo, ten seconds of looper time lets any delayed delete run; the Kettle still
		// loads with its id, so undo cancelled the delete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		StartedServices.drain();
		assertEquals(kettle, StartedServices.load(kettle).rowId);

		discardFirstRow();
		// Without undo, five seconds of looper time is enough for the delete to go through and for
		// the undo button to leave the view tree.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		StartedServices.drain();
		assertEquals(0, StartedServices.load(kettle).rowId);
		assertTrue(activity.findViewById(R.id.pl_bn_undo) == null);
	}
}
