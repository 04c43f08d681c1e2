/*
 * Checks PriceWatch's price formatting, its price-change and elapsed-time sentences, and that a
 * watch written through toContentValues reads back field for field through the Cursor constructor.
 * For the round trip, every public instance field is filled reflectively with a value of its own,
 * so a column read into the wrong field, or left unread, fails the field-by-field comparison.
 */
package net.lantalix.priceeye.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;

import net.lantalix.priceeye.providers.PriceEyeProvidersTest;
import net.lantalix.priceeye.providers.PriceWatchUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PriceWatchTest {

	/** A watch whose every field holds its own value, so a field read into another shows. */
	private static PriceWatch filled() throws Exception {
		PriceWatch w = new PriceWatch();
		// The value comes from the field's position: the first field gets 1001L if it is a long,
		// or 1 if it is an int, and the third gets "v3" if it falls to the last branch; booleans
		// can only differ from false, so all are true.
		int i = 1;
		for (Field f : fields()) {
			Class<?> t = f.getType();
			if (t == long.class) {
				f.setLong(w, 1000L + i);
			} else if (t == int.class) {
				f.setInt(w, i);
			} else if (t == boolean.class) {
				f.setBoolean(w, true);
			} else {
				f.set(w, "v" + i);
			}
			i++;
		}
		return w;
	}

	/**
	 * getFields sees only public fields; statics are skipped, so constants are neither filled nor
	 * compared.
	 */
	private static Iterable<Field> fields() {
		java.util.List<Field> list = new java.util.ArrayList<Field>();
		for (Field f : PriceWatch.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				list.add(f);
			}
		}
		return list;
	}

	private static void assertSameFields(PriceWatch expected, PriceWatch actual) throws Exception {
		for (Field f : fields()) {
			// The field name is the assertion message, so a failure names the field that differs.
			assertEquals(f.getName(), f.get(expected), f.get(actual));
		}
	}

	@Test
	public void formatPriceUsesTheTypesLocaleDecimalsSymbolAndUnit() {
		// The second argument picks the type: 0 rounds 1234.567 to two decimals with a grouping
		// comma, 1 rounds 1234.6 to a whole 1,235, and 2 puts its unit after the number.
		assertEquals("$1,234.57", PriceWatch.formatPrice("1234.567", 0));
		assertEquals("\u00A51,235", PriceWatch.formatPrice("1234.6", 1));
		assertEquals("12.3\u4E07\u5186", PriceWatch.formatPrice("12.34", 2));
		assertEquals("\u00A35.00", PriceWatch.formatPrice("5", 4));
		// Zero, a string with a grouping comma, and null all give the " --" placeholder.
		assertEquals(" --", PriceWatch.formatPrice("0", 0));
		assertEquals(" --", PriceWatch.formatPrice("1,234.50", 0));
		assertEquals(" --", PriceWatch.formatPrice(null, 0));
	}

	@Test
	public void priceChangeGivesDirectionAmountAndPercent() {
		Context context = RuntimeEnvironment.getApplication();
		PriceWatch w = new PriceWatch();
		w.currentPrice = "110";
		w.originalPrice = "100";
		w.highestPrice = "120";
		w.lowestPrice = "110";
		// From a starting price of 100, 110 is up 10, and 10/100 is 10.0%; from a highest of 120
		// it is down 10, and 10/120 is 8.3%.
		assertEquals("up $10.00 (10.0%) from starting price", w.describeStartingPrice(context));
		assertEquals("down $10.00 (8.3%) from highest price", w.describeHighestPrice(context));
		// At the lowest price the change is zero, which formats as the " --" placeholder (hence
		// the two spaces), and the word is still down.
		assertEquals("down  -- (0.0%) from lowest price", w.describeLowestPrice(context));
	}

	@Test
	public void timeAgoTruncatesToTheFirstUnitNotReached() {
		Context context = RuntimeEnvironment.getApplication();
		long now = Calendar.getInstance().getTimeInMillis();
		PriceWatch w = new PriceWatch();
		w.creationDate = now - 10000L;
		w.lastWatchDate = now - 90 * 60000L;
		w.currentPriceDate = now - 49 * 3600000L;
		assertEquals("1 second ago", w.formatCreationDate(context));
		assertEquals("1 hour ago", w.formatLastWatchDate(context));
		// Expected counts: 10 seconds gives 1 second, 90 minutes gives 1 hour, and 49 hours gives
		// 2 days; a date left at 0 gives the empty string.
		assertEquals("2 days ago", w.formatCurrentPriceDate(context));
		assertEquals("", w.formatHighestPriceDate(context));
	}

	@Test
	public void rowWrittenFromValuesReadsBackThroughCursor() throws Exception {
		ContentResolver resolver = PriceEyeProvidersTest.freshProviders();
		PriceWatch w = filled();
		// False is the opposite of what filled sets and of the default the partial read expects,
		// so the full read shows that the column is really read.
		w.enabled = false;
		// A new row starts at its original price and has no highest or lowest yet.
		w.currentPrice = w.originalPrice;
		w.highestPrice = w.lowestPrice = null;
		w.highestPriceDate = w.lowestPriceDate = 0;
		// The id parsed from the returned uri goes into w, so rowId compares equal too.
		w.rowId = ContentUris.parseId(resolver.insert(PriceWatchUris.CONTENT_URI, w.toContentValues()));

		Uri uri = ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, w.rowId);
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			assertSameFields(w, new PriceWatch(c));
		}
		try (Cursor c = resolver.query(uri, new String[] { "url" }, null, null, null)) {
			// With only url in the projection, every other field keeps PriceWatch's defaults,
			// which these asserts pin as rowId 0 and enabled true.
			PriceWatch partial = new PriceWatch(c);
			assertEquals(w.url, partial.url);
			assertEquals(0, partial.rowId);
			assertTrue(partial.enabled);
		}
	}
}
