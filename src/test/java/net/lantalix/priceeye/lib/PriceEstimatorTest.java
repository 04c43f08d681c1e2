package net.lantalix.priceeye.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A page of 400 elements gives a largest gap of 18 inside a group. An entry's position is half its
 * signature's length, so the signatures here are built to the length that sets the position.
 */
public class PriceEstimatorTest {

	private static final String TAIL = "0123456789ABCDEF0123";
	private static final String OTHER_TAIL = "FFFFFFFFFFFFFFFFFFFF";

	private static String sigAt(int position, String tail) {
		return "0".repeat(position * 2 - tail.length()) + tail;
	}

	/** Entries at the given positions, prices and types; the first one carries the watched id "p". */
	private static double estimate(String target, Object... positionPriceType) {
		PriceEstimator e = new PriceEstimator(TAIL, target, "", "p", 400);
		for (int i = 0; i < positionPriceType.length; i += 3) {
			e.addEntry(sigAt((Integer) positionPriceType[i], OTHER_TAIL), (String) positionPriceType[i + 1], "",
					i == 0 ? "p" : "", (String) positionPriceType[i + 2]);
		}
		return e.estimatePrice();
	}

	/** Entry 5 sits alone at position 10 with id "x"; entry 7 sits alone at 100, its signature ending like the watch's. */
	private static double twoGroups(String sig, String selectedId) {
		PriceEstimator e = new PriceEstimator(sig, "6", "", selectedId, 400);
		e.addEntry(OTHER_TAIL, "5", "", "x", "");
		e.addEntry(sigAt(100, TAIL), "7", "", "y", "");
		return e.estimatePrice();
	}

	@Test
	public void idMatchWinsOverSignature() {
		assertEquals(5, twoGroups(TAIL, "x"), 0);
	}

	@Test
	public void signatureMatchPicksEntryWithSameEndingAboveTwentyPercent() {
		assertEquals(100, PriceEstimator.matchScore(TAIL, "FF" + TAIL, 400, 20), 0);
		assertEquals(7, twoGroups(TAIL, "none"), 0);
		assertEquals(0, twoGroups("7".repeat(20), "none"), 0);
	}

	@Test
	public void watchWithoutIdIsFoundBySignatureNotByTheFirstEntryWithoutId() {
		// A banner's "$10" comes first on the page; neither it nor the watched price has an id.
		PriceEstimator e = new PriceEstimator(TAIL, "49.95", "", "", 400);
		e.addEntry(OTHER_TAIL, "10", "", "", "");
		e.addEntry(sigAt(100, TAIL), "49.95", "price", "", "");
		assertEquals(49.95, e.estimatePrice(), 0);
	}

	@Test
	public void spacingTakesMiddleOfTripleInsideChosenGroup() {
		// 120 - 100 = 20 marks 100 (was, now, save); the far group's 300 - 250 = 50 is another group.
		assertEquals(100, estimate("0", 10, "150", "", 11, "120", "", 12, "100", "", 13, "20", "",
				100, "300", "", 101, "250", "", 102, "50", ""), 0);
	}

	@Test
	public void entryAfterWideGapIsSetAside() {
		// Gaps 1, 1, 1, 1, 17: mean 4.2, and 17 > 12.6 sets 90 aside; of the rest the second price wins.
		assertEquals(41, estimate("0", 10, "50", "", 11, "41", "", 12, "33", "", 13, "27", "", 14, "22", "",
				31, "90", ""), 0);
	}

	@Test
	public void typesCAndDAreDroppedAndTypesAAndBWin() {
		assertEquals(100, estimate("100", 10, "100", "", 11, "60", "D"), 0);
		// A type C middle entry is no spacing candidate, and 20 is not above a quarter of 100.
		assertEquals(120, estimate("100", 10, "120", "", 11, "100", "C", 12, "20", ""), 0);
		// 60 is below a quarter of 400, yet type B wins.
		assertEquals(60, estimate("400", 10, "100", "", 11, "60", "B"), 0);
	}
}
