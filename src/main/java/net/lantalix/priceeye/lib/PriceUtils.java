/*
 * Turns scraped price text into an integer currency type, then maps that type to its display
 * symbol, multi-unit suffix, locale and decimal places. All of these come from static tables keyed
 * by the same codes 0 to 4, filled once in static initialisers and only read afterwards. It also
 * builds the JavaScript source that declares the page-side price regexes k0 to k8, and has small
 * helpers for time units and refresh intervals in milliseconds.
 */
package net.lantalix.priceeye.lib;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class PriceUtils {
	/**
	 * Indexed by the unit code passed to toMillis: 0 seconds, 1 minutes, 2 hours, 3 days.
	 */
	private final static long[] intervals = new long[] { TimeUnit.SECONDS.toMillis(1),
			TimeUnit.MINUTES.toMillis(1), TimeUnit.HOURS.toMillis(1),
			TimeUnit.DAYS.toMillis(1) };

	private static final SparseArray<String> currencySymbols = new SparseArray<String>();
	static {
		currencySymbols.put(0, "$"); // USD
		currencySymbols.put(1, "\u00A5"); // YEN
		// Type 2 has no leading symbol; its text comes from the suffix in multiUnitSuffixes
		// instead.
		currencySymbols.put(2, "");
		currencySymbols.put(3, "\u20AC"); // EUR
		currencySymbols.put(4, "\u00A3"); // GBP
	}

	private static final SparseArray<String> multiUnitSuffixes = new SparseArray<String>();
	static {
		multiUnitSuffixes.put(2, "\u4E07\u5186"); // Ten thousand yen
	}

	/**
	 * Keys are the bare text left after currencyTypeOf strips digits, separators and whitespace,
	 * so several codes and symbols share one type.
	 */
	private static final HashMap<String, Integer> currencyTypes = new HashMap<String, Integer>();
	static {
		currencyTypes.put("USD", 0);
		currencyTypes.put("CAD", 0);
		currencyTypes.put("AUD", 0);
		currencyTypes.put("$", 0);
		currencyTypes.put("JPY", 1);
		currencyTypes.put("\u00A5", 1); // YEN
		currencyTypes.put("\u5186", 1); // YEN
		currencyTypes.put("\u4E07\u5186", 2); // Ten thousand YEN
		currencyTypes.put("EUR", 3);
		currencyTypes.put("\u20AC", 3); // EUR
		currencyTypes.put("GBP", 4);
		currencyTypes.put("\u00A3", 4); // GBP
	}

	//@formatter:off
	private static final String currencyPattern = "(USD|CAD|AUD|\\u0024|JPY|\\u00A5|\\u5186|\\u4E07\\u5186|EUR|\\u20AC|GBP|\\u00A3)";
	private static final SparseArray<Locale> currencyLocales = new SparseArray<Locale>();
	static {
		currencyLocales.put(0, Locale.US); // USD
		currencyLocales.put(1, Locale.JAPAN); // YEN
		currencyLocales.put(2, Locale.JAPAN); // Ten Thousand Yen
		// EUR takes the device default locale as it was when the class loaded, not a fixed one.
		currencyLocales.put(3, Locale.getDefault()); // EUR
		currencyLocales.put(4, Locale.UK); // UK
	}

	private static final SparseIntArray decimalPlaces = new SparseIntArray();
	static {
		decimalPlaces.put(0, 2); // USD
		decimalPlaces.put(1, 0); // YEN
		decimalPlaces.put(2, 1); // Ten Thousand Yen
		decimalPlaces.put(3, 2); // EUR
		decimalPlaces.put(4, 2); // UK
	}

	// Order of regexes: general, decimal, loose, guard
	private static final String priceRegex = "/((" + currencyPattern
			+ "\\s*((\\d{1,3}[.,])(?=\\d{3}))*\\d{1,3}([,.]\\d\\d)?)"
			+ "|(((\\d{1,3}[.,])(?=\\d{3}))*\\d{1,3}([,.]\\d\\d)?)"
			+ "\\s*"
			+ currencyPattern
			+ ")"
			+ "(?!\\d|[,.]|(\\s*%)|(.*in)|(.*cm)|(.*lb)|(.*kg)|(.*shipping)|(.*delivery)"
			+ "|(.*lieferung)|(.*versand)" // German
			+ "|(.*livraison)|(.*spedizione))" // French and Italian
			+ "/i";
	/**
	 * Accepts only a currency before the number and needs exactly two decimal digits, as in "EUR
	 * 1.234,56".
	 */
	private static final String priceRegexDecimal = "/(" + currencyPattern
			+ "\\s*((\\d{1,3}[.,])(?=\\d{3}))*\\d{1,3}[,.]\\d\\d)(?!\\d|[,.])"
			+ "/i";
	private static final String priceRegexLoose = "/" + currencyPattern
			+ "\\s*?(?!.*(\\.|,)\\d\\d|.*[\\d|,|.|\\s][^\\s\\d.][^\\s\\d,]+$)"
			+ "|^\\d/i";
	private static final String priceRegexGuard = "/^(((?!" + currencyPattern
			+ "))(^\\.|,|\\d\\.$|\\d,$|^\\d+|\\d{1,2}).*)$" + "/i";
	//@formatter:on

	public static int unitOffset(int unit) {
		// Unit 0 is offset by 30; every other unit by 1.
		int offset = 1;
		switch (unit) {
		case 0:
			offset = 30;
			break;
		}
		return offset;
	}

	/**
	 * Returns the unit's span minus its offset: unit 0 gives 60-30=30, unit 1 gives 59, unit 2
	 * gives 23, unit 3 gives 30, anything else 59.
	 */
	public static int remainingInUnit(int unit) {
		int remaining;
		switch (unit) {
		case 0:
			remaining = 60 - unitOffset(unit);
			break;
		case 1:
			remaining = 60 - unitOffset(unit);
			break;
		case 2:
			remaining = 24 - unitOffset(unit);
			break;
		case 3:
			remaining = 31 - unitOffset(unit);
			break;
		default:
			remaining = 60 - unitOffset(unit);
			break;
		}
		return remaining;
	}
	
	public static int currencyTypeOf(String price){
		int type;
		// Removing digits, dots, commas and whitespace leaves only the currency text, e.g.
		// "1,234.56 EUR" becomes "EUR" and maps to 3, and "12万円" maps to 2.
		price = price.replaceAll("[0-9\\.,\\s]", "");
		Integer tI = currencyTypes.get(price.trim());
		if(tI != null){
			type = tI.intValue();
		} else {
			// Unrecognised currency text such as "CHF" falls back to type 0.
			type = 0;
		}
		return type;
	}

	public static long toMillis(int unit, int timeValue) {
		if(unit < intervals.length && unit >= 0){
			// Example: unit 2 with value 3 gives 3 * 3,600,000 = 10,800,000 ms; an out-of-range
			// unit yields 0.
			return intervals[unit] * timeValue;
		} else {
			return 0;
		}
	}

	public static String buildScript() {
		// Order: pricereggex, priceRegexDecimal, k1, priceRegexLoose, priceRegexGuard, k4, k5, k6,
		// k7, k8
		return "var k0=" + priceRegex + ";" + "var k00="
				+ priceRegexDecimal + ";" + "var k1=/^\\s*$/;" + "var k2="
				+ priceRegexLoose + ";" + "var k3=" + priceRegexGuard + ";"
				+ "var k4=/(\\b|\\s*|^)(was|war|de|da)(\\W*|\\b|\\s*|$)/i;"
				+ "var k5=/(\\b|\\s*|^)(now|prix|jetzt|ab)(\\W*|\\b|\\s*|$)/i;"
				+ "var k6=/(\\b|\\s*|^)(sale)(\\W*|\\b|\\s*|$)/i;"
				+ "var k7=/(\\b|\\s*|^)(save|off|savings|\u00E9pargnez|\u00E9conomisez|sparen|sparpotenzial|versandrabatt|risparmi|sconto)(\\W*|\\b|\\s*|$)/i;"
				+ "var k8=/\\bPRE-OWNED\\b/i;";
	}

	public static String withHttpPrefix(String url) {
		if (!url.matches("^(https?|ftp)://.*")) {
			url = "http://" + url;
		}
		return url;
	}

	public static int getDecimalPlaces(int cType) {
		// Unknown types default to 2 places.
		return decimalPlaces.get(cType, 2);
	}

	public static Locale getLocale(int cType) {
		return currencyLocales.get(cType, null);
	}

	public static String getCurrencySymbol(int cType) {
		return currencySymbols.get(cType, "");
	}

	public static String getCurrencyUnit(int cType) {
		// Only type 2 has a suffix; every other type gets an empty string.
		return multiUnitSuffixes.get(cType, "");
	}
}
