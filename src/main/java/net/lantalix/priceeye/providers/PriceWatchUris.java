/*
 * Content URI of the watch provider; its authority and last segment feed the provider's
 * UriMatcher.
 */
package net.lantalix.priceeye.providers;

import android.net.Uri;

public final class PriceWatchUris {

	public static final Uri CONTENT_URI = Uri.parse("content://net.lantalix.priceeye.providers.pricewatchprovider" + "/" + "pricewatch");
}
