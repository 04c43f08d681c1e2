package net.lantalix.priceeye.chrome;

import android.os.Bundle;

/**
 * Single-method callback that receives a Bundle; the watch list passes a chosen watch id through
 * it.
 */
public interface BundleCallback {
	void handleBundle(Bundle data);
}
