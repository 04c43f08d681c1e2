package net.lantalix.priceeye.chrome;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.lantalix.priceeye.lib.PageLoadClient;

/**
 * Loading the page fills the first half of the picker's progress bar (the page script's code 2
 * fills the second half). Once the page has loaded, the page script runs in pick mode, once per
 * load.
 */
class ProgressChromeClient extends WebChromeClient {

	final PricePickerFragment fragment;
	private boolean scriptStarted = false;

	ProgressChromeClient(PricePickerFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// For example, a page at 60% fills 30% of the bar.
		fragment.progressPercent = newProgress / 2;
		if (fragment.progressDialog != null) {
			fragment.progressDialog.setProgress(fragment.progressPercent);
		}

		if (newProgress < 100) {
			scriptStarted = false;
		} else if (!scriptStarted) {
			scriptStarted = true;
			if (view.getUrl() == null) {
				// A page that ended without an address failed to load: the scan ends with no
				// prices, as if the script had found none.
				fragment.loadFailed = true;
				fragment.onResult(10, new Bundle());
			} else {
				view.loadUrl(PageLoadClient.pageScript(view.getContext(), true));
			}
		}
	}
}
