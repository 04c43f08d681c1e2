package net.lantalix.priceeye.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.obj.PriceWatch;

/**
 * Posts a report, form-encoded, to the report server: the fields that tell how the watch's price
 * was found and the user's text. Broadcasts "action_error_report_status" with action_sending
 * first, then with action_send_success, as PriceWatchResultReceiver reads them.
 */
class ReportSendThread extends Thread {
    private final Context context;
    private final String serverUrl;
    private final PriceWatch priceWatch;
    private final String reportInfo;

    ReportSendThread(Context context, PriceWatch priceWatch, String reportInfo) {
        // The application context: the report goes on after the dialog and its activity are gone.
        this.context = context.getApplicationContext();
        this.serverUrl = context.getString(R.string.report_server_url);
        this.priceWatch = priceWatch;
        this.reportInfo = reportInfo;
    }

    @Override
    public void run() {
        broadcast("action_sending", true);
        broadcast("action_send_success", send());
    }

    private boolean send() {
        HttpURLConnection connection = null;
        try {
            byte[] body = formBody().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Only a 200 counts as sent; the server refuses a report without a url.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // The field names are the watch's database column names; a watch not yet saved may lack some.
    private String formBody() throws IOException {
        StringBuilder body = new StringBuilder();
        if (priceWatch != null) {
            append(body, "url", priceWatch.url);
            append(body, "orgsig", priceWatch.originalSignature);
            append(body, "orgclass", priceWatch.originalClass);
            append(body, "orgid", priceWatch.originalId);
            append(body, "orgprice", priceWatch.originalPrice);
            append(body, "regextypeindex", String.valueOf(priceWatch.regexTypeIndex));
            append(body, "lastwatchstatus", String.valueOf(priceWatch.lastWatchStatus));
        }
        append(body, "report", reportInfo);
        return body.toString();
    }

    private static void append(StringBuilder body, String name, String value) throws IOException {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    private void broadcast(String extra, boolean value) {
        Intent statusIntent = new Intent("action_error_report_status");
        statusIntent.putExtra(extra, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
    }
}
