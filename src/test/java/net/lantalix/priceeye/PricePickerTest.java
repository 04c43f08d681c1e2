/*
 * Drives PriceEyePicker through Robolectric while the test itself calls the WebView's chrome
 * client and the PriceEye JavaScript bridge. One test follows a shared link all the way to a saved
 * watch. The others cover a retry after having no network, recreation keeping a single WebView,
 * and a share without text that only closes the screen. Each test starts from Host.freshApp.
 */
package net.lantalix.priceeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import net.lantalix.priceeye.lib.StartedServices;
import net.lantalix.priceeye.lib.WebPriceBridge;
import net.lantalix.priceeye.obj.PriceWatch;

/**
 * A page shared to the app: the picker loads it, the test plays the page and its script.
 */
@RunWith(RobolectricTestRunner.class)
public class PricePickerTest {

	@Before
	public void setUp() throws ReflectiveOperationException {
		// The first test loads its saved watch as id 1, which relies on the database being empty.
		Host.freshApp();
	}

	/**
	 * Runs pending main-looper work so a dialog that was just asked for is showing, then checks
	 * that the latest dialog has the expected title.
	 */
	private static AlertDialog dialog(String title) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void pickedPriceGoesToTheCreatorWhoseDoneSavesIt() throws InterruptedException {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://shop.test/kettle");
		PriceEyePicker picker = Robolectric.buildActivity(PriceEyePicker.class, share).setup().get();
		// The picker's WebView is the first child of its frame.
		WebView view = (WebView) ((FrameLayout) picker.findViewById(R.id.pp_fl_pricePicker)).getChildAt(0);
		ShadowWebView page = shadowOf(view);
		assertEquals("http://shop.test/kettle", page.getLastLoadedUrl());
		AlertDialog progress = dialog("Finding prices");

		// The page loads, then the picker runs its script in it.
		page.getWebChromeClient().onProgressChanged(view, 60);
		// Page loading fills only the first half of the bar: 60 percent loaded shows as 30.
		assertEquals(30, ((ProgressBar) progress.findViewById(R.id.dialog_pb_progress)).getProgress());
		page.getWebChromeClient().onProgressChanged(view, 100);
		// At 100 percent the picker injects its script with a javascript: URL.
		assertTrue(page.getLastLoadedUrl().startsWith("javascript:"));

		WebPriceBridge script = (WebPriceBridge) page.getJavascriptInterface("PriceEye");
		// Script progress fills the second half: 20 of 40 elements gives 50 + 25 = 75.
		script.reportElementCount("40");
		script.reportProgress("20");
		// Two finished reports and one not-found report are expected to give the count of 2 in the
		// message.
		script.reportFinished();
		script.reportFinished();
		script.reportNotFound();
		// The bridge's effects reach the views only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(75, ((ProgressBar) progress.findViewById(R.id.dialog_pb_progress)).getProgress());
		assertEquals("Prices found on this page: 2", ((TextView) progress.findViewById(R.id.dialog_tx_message)).getText().toString());
		dialog("Prices found").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The signature and the price text come back in the saved watch as originalSignature and
		// originalPrice 12.50.
		script.reportPriceData("0A1B2C", "$12.50", "price", "p1", "A");
		shadowOf(Looper.getMainLooper()).idle();
		// The expected text comes from PriceWatch.formatPrice, so the test follows its formatting.
		assertEquals(PriceWatch.formatPrice("12.50", 0), ((TextView) picker.findViewById(R.id.pc_tx_dollarAmt)).getText().toString());
		((EditText) picker.findViewById(R.id.pc_et_description)).setText("Kettle");
		// Done saves the watch; StartedServices.drain runs before the watch is read back.
		shadowOf(picker).clickMenuItem(R.id.action_done_creating_editing);
		StartedServices.drain();

		PriceWatch saved = StartedServices.load(1);
		assertEquals("Kettle", saved.description);
		assertEquals("12.50", saved.originalPrice);
		assertEquals("0A1B2C", saved.originalSignature);
		assertEquals("http://shop.test/kettle", saved.url);
		assertTrue(picker.isFinishing());
	}

	@Test
	public void retryAfterNoInternetLoadsTheSharedPage() {
		ConnectivityManager cm = StartedServices.app().getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network means no connection, so the picker shows No internet instead of
		// loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "shop.test/kettle");
		PriceEyePicker picker = Robolectric.buildActivity(PriceEyePicker.class, share).setup().get();
		AlertDialog noInternet = dialog("No internet");

		// The network comes back before the retry so that the retry finds a connection.
		shadowOf(cm).setActiveNetworkInfo(network);
		noInternet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView view = (WebView) ((FrameLayout) picker.findViewById(R.id.pp_fl_pricePicker)).getChildAt(0);
		assertEquals("http://shop.test/kettle", shadowOf(view).getLastLoadedUrl());
		dialog("Finding prices");
	}

	@Test
	public void rotationKeepsOnePicker() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://shop.test/kettle");
		// recreate destroys and rebuilds the activity; the frame must still hold one WebView, not
		// one per creation.
		PriceEyePicker picker = Robolectric.buildActivity(PriceEyePicker.class, share).setup().recreate().get();
		assertEquals(1, ((FrameLayout) picker.findViewById(R.id.pp_fl_pricePicker)).getChildCount());
	}

	@Test
	public void shareWithoutTextOnlyCloses() {
		// The share carries no EXTRA_TEXT, so there is no link to load.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png");
		assertTrue(Robolectric.buildActivity(PriceEyePicker.class, share).setup().get().isFinishing());
	}
}
