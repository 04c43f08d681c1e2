/*
 * Exposes callbacks to JavaScript running in a WebView. Each callback cleans the strings it
 * receives and forwards them in a Bundle to a weakly held ResultReceiver under a fixed code: 1
 * price data, 2 progress, 3 finished, 10 not found, 11 element count. Once the receiver has been
 * collected, calls are silently dropped.
 */
package net.lantalix.priceeye.lib;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class WebPriceBridge {
	WeakReference<ResultReceiver> receiverRef;

	public WebPriceBridge(ResultReceiver rr) {
		receiverRef = new WeakReference<ResultReceiver>(rr);
	}

	@JavascriptInterface
	public void reportProgress(String prog) {
		Bundle b;
		// Keeps digits only, so "45%" is sent as 45.
		prog = prog.replaceAll("[^0-9]", "");
		ResultReceiver rr = receiverRef.get();
		if (rr != null) {
			b = new Bundle();
			b.putInt("progress", Integer.parseInt(prog));
			rr.send(2, b);
		}
	}

	@JavascriptInterface
	public void reportPriceData(String sig, String price, String classname,
			String id, String pType) {
		if (sig == null) {
			sig = "";
		}
		if (price == null) {
			price = "0.0";
		}
		if (classname == null) {
			classname = "";
		}
		if (id == null) {
			id = "";
		}
		if (pType == null) {
			pType = "";
		}
		sig = sig.replaceAll("[^A-F0-9]", "");
		// Taken before the next line strips the symbol, e.g. "€1.234,56" yields type 3.
		int cType = PriceUtils.currencyTypeOf(price);
		price = price.replaceAll("[^0-9\\.,]", "");
		price = price.replaceAll(",", ".");
		// For "1.234,56", commas become dots, giving "1.234.56". Then any dot followed by another
		// dot or by three digits is removed, leaving "1234.56"; likewise "1,234" becomes "1234".
		price = price.replaceAll("\\.(?=.*\\.|\\d{3})", "");
		classname = classname.replaceAll("[^A-Za-z0-9_\\-]", "");
		id = id.replaceAll("[^A-Za-z0-9_\\-]", "");
		// Keeps letters A to D in either case and upper-cases them; only the first survives below,
		// so "b, c" becomes "B".
		pType = pType.replaceAll("[^A-Da-d]", "").toUpperCase(Locale.US);
		if (pType.length() > 1) {
			pType = String.valueOf(pType.charAt(0));
		}
		ResultReceiver rr = receiverRef.get();
		if (rr != null) {
			Bundle b = new Bundle();
			b.putString("sig", sig);
			b.putString("price", price);
			b.putInt("regtype", cType);
			b.putString("class", classname);
			b.putString("id", id);
			b.putString("ptype", pType);
			rr.send(1, b);
		}
	}

	@JavascriptInterface
	public void reportFinished() {
		ResultReceiver rr = receiverRef.get();
		if (rr != null) {
			rr.send(3, Bundle.EMPTY);
		}
	}

	@JavascriptInterface
	public void reportNotFound() {
		ResultReceiver rr = receiverRef.get();
		if (rr != null) {
			rr.send(10, new Bundle());
		}
	}
	
	@JavascriptInterface
	public void reportElementCount(String count) {
		int num;
		if(count == null){
			count = "0";
		}
		count = count.replaceAll("[^0-9]", "");
		num = 0;
		try {
			num = Integer.parseInt(count);
		} catch (NumberFormatException e){
			num = 0;
		}
		ResultReceiver rr = receiverRef.get();
		if (rr != null) {
			Bundle b = new Bundle();
			b.putInt("numofelements", num);
			rr.send(11, b);
		}
	}
}
