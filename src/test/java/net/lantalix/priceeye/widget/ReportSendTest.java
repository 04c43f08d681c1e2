package net.lantalix.priceeye.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.obj.PriceWatch;

/** Send in the report dialog posts the report to the report server and broadcasts its status. */
@RunWith(RobolectricTestRunner.class)
public class ReportSendTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Intent> statuses = new ArrayList<Intent>();
    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        }, new IntentFilter("action_error_report_status"));
    }

    @Test
    public void sendReachesTheServer() throws Exception {
        File reports = folder.newFile("reports.txt");
        int port = Uri.parse(activity.getString(R.string.report_server_url)).getPort();
        // The stand-in is in the default package (stubs/reportserver), so it is reached by name.
        HttpServer server = (HttpServer) Class.forName("ReportServer")
                .getMethod("start", int.class, File.class).invoke(null, port, reports);
        try {
            sendReport("The price shown is the shipping cost");
        } finally {
            server.stop(0);
        }
        assertEquals(2, statuses.size());
        assertTrue(statuses.get(0).getBooleanExtra("action_sending", false));
        assertTrue(statuses.get(1).getBooleanExtra("action_send_success", false));
        String saved = new String(Files.readAllBytes(reports.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("url: http://shop.test/item?id=7&size=M\n"));
        assertTrue(saved, saved.contains("orgprice: 19.99\n"));
        assertTrue(saved, saved.contains("report: The price shown is the shipping cost\n"));
    }

    @Test
    public void sendWithNoServerFails() throws Exception {
        sendReport("No server is listening");
        assertEquals(2, statuses.size());
        assertTrue(statuses.get(0).getBooleanExtra("action_sending", false));
        assertFalse(statuses.get(1).getBooleanExtra("action_send_success", true));
    }

    // Shows the dialog as the detail screen does, types the text and presses Send.
    private void sendReport(String text) throws InterruptedException {
        PriceWatch watch = new PriceWatch();
        watch.url = "http://shop.test/item?id=7&size=M";
        watch.originalPrice = "19.99";
        ReportDialogFragment dialog = (ReportDialogFragment) ReportDialogFragment
                .createBuilder(activity, activity.getSupportFragmentManager())
                .setPriceWatch(watch).setReportInfo(null)
                .b(R.string.lbl_title_report_price_check)
                .c(R.string.lbl_report_price_check)
                .e(R.string.lbl_cancel)
                .d(R.string.lbl_send)
                .a("reportdialogfrag").c();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        ((EditText) shown.findViewById(R.id.dialog_et_report)).setText(text);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The send runs on its own thread; its broadcasts land on the main looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (statuses.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
