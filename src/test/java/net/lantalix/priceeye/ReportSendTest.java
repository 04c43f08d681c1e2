/*
 * Tests the report dialog's Send from the PriceEye detail screen. setUp saves one watch, opens its
 * detail view, waits for the content to show, and records every action_error_report_status
 * broadcast. One test runs an HTTP server on the port of report_server_url and reads the file the
 * server writes. The other sends with nothing listening. Both expect a sending broadcast and then
 * an outcome broadcast, and look for the matching Crouton text.
 */
package net.lantalix.priceeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import net.lantalix.priceeye.lib.StartedServices;
import net.lantalix.priceeye.providers.PriceWatchUris;

/**
 * Send in the detail screen's report dialog posts the report to the report server; the screen
 * shows how it went.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSendTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the receiver on the main thread; sendReport polls its size until two statuses have
	 * arrived.
	 */
	private final List<Intent> statuses = new ArrayList<Intent>();
	private ActivityController<PriceEye> controller;
	private PriceEye activity;

	@Before
	public void setUp() throws Exception {
		Host.freshApp();
		// The watch's price 19.99 is expected back as orgprice in the posted report.
		long id = StartedServices.saveWatch("Kettle", "19.99", true, System.currentTimeMillis());
		Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, id));
		controller = Robolectric.buildActivity(PriceEye.class, view).setup();
		activity = controller.get();
		// The detail content is loaded on a loader thread, so the test waits until it is shown.
		Host.waitFor(() -> activity.findViewById(R.id.pd_sv_maincontent) != null
				&& activity.findViewById(R.id.pd_sv_maincontent).isShown());
		// LocalBroadcastManager delivers through the main looper, which is why sendReport idles
		// that looper while polling.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent);
			}
		}, new IntentFilter("action_error_report_status"));
	}

	/** Leaving clears the screen's Croutons, which the next test's screen would queue behind. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void sendReachesTheServer() throws Exception {
		File reports = folder.newFile("reports.txt");
		// Taking the port from report_server_url makes ReportSendThread connect to this server.
		int port = Uri.parse(activity.getString(R.string.report_server_url)).getPort();
		// The stand-in is in the default package (stubs/reportserver), so it is reached by name.
		HttpServer server = (HttpServer) Class.forName("ReportServer")
				.getMethod("start", int.class, File.class).invoke(null, port, reports);
		try {
			sendReport("The price shown is the shipping cost");
		} finally {
			// In finally, so the port is freed even if sendReport throws; stop(0) does not wait.
			server.stop(0);
		}
		// Exactly two statuses: sending first, then the outcome.
		assertEquals(2, statuses.size());
		assertTrue(statuses.get(0).getBooleanExtra("action_sending", false));
		assertTrue(statuses.get(1).getBooleanExtra("action_send_success", false));
		String saved = new String(Files.readAllBytes(reports.toPath()), StandardCharsets.UTF_8);
		// The trailing newline checks that the value ends there, not only that it starts that way.
		assertTrue(saved, saved.contains("url: http://shop.test/kettle\n"));
		assertTrue(saved, saved.contains("orgprice: 19.99\n"));
		assertTrue(saved, saved.contains("report: The price shown is the shipping cost\n"));
		assertTrue(shows(activity.getString(R.string.tst_rpt_send_ok)));
	}

	@Test
	public void sendWithNoServerFails() throws Exception {
		sendReport("No server is listening");
		assertEquals(2, statuses.size());
		assertTrue(statuses.get(0).getBooleanExtra("action_sending", false));
		// The default is true, so a missing extra fails the assertion instead of passing as false.
		assertFalse(statuses.get(1).getBooleanExtra("action_send_success", true));
		assertTrue(shows(activity.getString(R.string.tst_rpt_send_fail)));
	}

	/**
	 * Polls up to 100 times at 100 ms of looper time each, up to 10 seconds, then checks once
	 * more.
	 */
	private boolean shows(String text) {
		// The outcome's Crouton waits for the "sending" one to leave, then shows for a while.
		for (int i = 0; i < 100 && !shows(activity.getWindow().getDecorView(), text); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		return shows(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Searches the view tree depth-first for a TextView whose text matches exactly.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		// The instanceof test in the condition also stops the loop for views that are not groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	// Opens the report dialog from the detail screen's menu, types the text and presses Send.
	private void sendReport(String text) throws InterruptedException {
		// The menu item opens the report dialog; idling the looper shows it.
		shadowOf(activity).clickMenuItem(R.id.action_report_error);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shown.findViewById(R.id.dialog_et_report)).setText(text);
		// Send makes ReportDialogFragment start ReportSendThread with the typed text.
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The send runs on its own thread; its broadcasts land on the main looper.
		long deadline = System.currentTimeMillis() + 20000;
		// Waits up to 20 seconds of real time; if fewer than two statuses arrive, the callers'
		// size assertion fails.
		while (statuses.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
