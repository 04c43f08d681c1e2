/*
 * Callbacks a host gets when a price watch is added, updated or cancelled.
 */
package net.lantalix.priceeye.chrome;

import android.os.Bundle;

public interface OnPricePickedListener {

	public void onPriceWatchAdded(Bundle result);
	public void onPriceWatchUpdated(Bundle result);
	public void onPickCancelled();
}
