/*
 * WebView client for the picker; it keeps a fragment reference, does nothing when a page finishes,
 * and claims every URL load.
 */
package net.lantalix.priceeye.chrome;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PickerWebViewClient extends WebViewClient {
		
	final PricePickerFragment fragment;
		
	PickerWebViewClient(PricePickerFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onPageFinished(WebView view, String url) {		
			
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
		// Returning true keeps the WebView from loading the requested URL itself.
		return true;
	}
	

}
