package net.lantalix.priceeye.lib;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Scanner;

import net.lantalix.priceeye.R;

/**
 * PriceCheckTask's WebViewClient: scans the loaded page in check mode; a page that fails to load
 * records status 6 and cancels the task.
 */
public class PageLoadClient extends WebViewClient {
	final PriceCheckTask task;

	PageLoadClient(PriceCheckTask task) {
		super();
		this.task = task;
	}

	/**
	 * The javascript: URL that scans a loaded page: the regexes k0..k8, the mode flag, then
	 * res/raw/pricescan.js. Pick mode marks the prices and reports the one tapped; check mode
	 * reports them all.
	 */
	public static String pageScript(Context context, boolean pickMode) {
		Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.pricescan), "UTF-8");
		String script = scanner.useDelimiter("\\A").next();
		scanner.close();
		return "javascript:" + PriceUtils.buildScript() + "var priceEyePickMode=" + pickMode + ";" + script;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// A failed load finishes too, with its error page; that task is already cancelled.
		if (!task.isCancelled()) {
			view.loadUrl(pageScript(view.getContext(), false));
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		PriceWatchesService.recordCheckStatus(task.watch, 6, task.service.getApplicationContext());
		task.cancel(true);
	}
}
