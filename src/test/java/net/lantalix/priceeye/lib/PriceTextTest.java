/*
 * Feeds strings to WebPriceBridge as a page script would and records what reaches a ResultListener
 * through PriceEyeReceiver on the main looper. Each result becomes its code followed by the
 * bundle's key=value pairs in sorted key order, so the expectations are plain strings. The tests
 * cover cleaning of price data, the codes of progress, count and end reports, and
 * PriceUtils.currencyTypeOf.
 */
package net.lantalix.priceeye.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceTextTest {

	/**
	 * priceData clears this before each report, so results.get(0) is always the latest report.
	 */
	private final List<String> results = new ArrayList<String>();
	// The receiver holds its listener weakly; this field keeps it alive.
	private final ResultListener listener = (code, data) -> {
		StringBuilder sb = new StringBuilder().append(code);
		// The keys are sorted so the string does not depend on the bundle's key order.
		for (String key : new java.util.TreeSet<String>(data.keySet())) {
			sb.append(' ').append(key).append('=').append(data.get(key));
		}
		results.add(sb.toString());
	};

	private WebPriceBridge bridge() {
		// The receiver gets a main-looper handler, so results arrive only after that looper is
		// idled.
		PriceEyeReceiver receiver = new PriceEyeReceiver(new Handler(Looper.getMainLooper()));
		receiver.setListener(listener);
		return new WebPriceBridge(receiver);
	}

	private String priceData(WebPriceBridge bridge, String price) {
		results.clear();
		// Fixed inputs clean to sig 12CD, class pricebig, id main-price1 and ptype B; only the
		// price varies.
		bridge.reportPriceData("ab-12;CD", price, "price big!", "main-price#1", "xbA");
		shadowOf(Looper.getMainLooper()).idle();
		return results.get(0);
	}

	@Test
	public void priceDataIsCleaned() {
		WebPriceBridge bridge = bridge();
		String cleaned = "1 class=pricebig id=main-price1 price=%s ptype=B regtype=%d sig=12CD";
		// "€ 1.234,56" reads the dot as grouping and the comma as decimal, giving 1234.56 with
		// regtype 3; "$1,234" gives 1234 with 0; "12,50 £" gives 12.50 with 4.
		assertEquals(String.format(cleaned, "1234.56", 3), priceData(bridge, "\u20AC 1.234,56"));
		assertEquals(String.format(cleaned, "1234", 0), priceData(bridge, "$1,234"));
		assertEquals(String.format(cleaned, "12.50", 4), priceData(bridge, "12,50 \u00A3"));

		results.clear();
		bridge.reportPriceData(null, null, null, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// With all nulls, the texts become empty, the price 0.0 and the regtype 0.
		assertEquals("1 class= id= price=0.0 ptype= regtype=0 sig=", results.get(0));
	}

	@Test
	public void progressCountAndEndReportsCarryTheirCodes() {
		WebPriceBridge bridge = bridge();
		bridge.reportProgress("42%");
		bridge.reportElementCount("1,200");
		bridge.reportElementCount("99999999999");
		bridge.reportElementCount(null);
		bridge.reportNotFound();
		bridge.reportFinished();
		shadowOf(Looper.getMainLooper()).idle();
		// Progress comes as code 2 with the percent sign dropped, and counts as code 11 with
		// commas dropped; a count too large or null gives 0. reportNotFound is code 10 and
		// reportFinished is 3.
		assertEquals("[2 progress=42, 11 numofelements=1200, 11 numofelements=0, 11 numofelements=0, 10, 3]",
				results.toString());
	}

	@Test
	public void currencyTokensGiveTheirTypes() {
		String[] prices = { "USD 5", "CAD 5", "AUD 5", "$5", "JPY 500", "\u00A5 1,200", "1200\u5186",
				"1.2\u4E07\u5186", "EUR 5", "5,00 \u20AC", "GBP 5", "\u00A35", "CHF 5", "5" };
		// Dollar codes, CHF and a bare number give 0, the yen forms 1, the one with a multiplier
		// before the yen sign 2, euros 3 and pounds 4.
		int[] types = { 0, 0, 0, 0, 1, 1, 1, 2, 3, 3, 4, 4, 0, 0 };
		for (int i = 0; i < prices.length; i++) {
			assertEquals(prices[i], types[i], PriceUtils.currencyTypeOf(prices[i]));
		}
	}
}
