/*
 * Runs one price check for a watch. onPreExecute builds a WebView with JavaScript enabled, wires a
 * receiver whose results reach onResult, and starts a WatchLoadTask thread that is handed the load
 * and retry runnables. onResult needs code 11 before codes 1 and 10, since those use the estimator
 * that code 11 creates; code 1 adds a found price, and code 10 either ends the wait or records a
 * failure and cancels. doInBackground spins on the running flag, then estimates and records the
 * price. Both the finish path and the cancel path release the WebView and queued runnables and
 * report the watch id to the fetcher.
 */
package net.lantalix.priceeye.lib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.lantalix.priceeye.obj.PriceWatch;

class PriceCheckTask extends AsyncTask<Long, Void, Long> implements ResultListener {
    PriceWatch watch;
    Runnable loadUrlRunnable;
    Runnable pageCheckRunnable;
    final PriceWatcher service;
    private long timestamp;
    /**
     * {@link WebView} used to load the price watch page
     */
    private WebView webView;
    /**
     * receiver that listens to results from web page scripts
     */
    private PriceEyeReceiver receiver;
    private PriceEstimator parser;
    /**
     * Cleared by code 10 when entries exist, or by the loop itself after cancellation; volatile so
     * the background loop sees writes made on other threads.
     */
    private volatile boolean running;
    boolean done;
    private Long watchId;

    public PriceCheckTask(PriceWatcher priceWatcher, long watchId, long timestamp) {
        super();
        running = true;
        done = false;
        this.service = priceWatcher;
        this.watchId = watchId;
        this.watch = new PriceWatch();
        this.watch.rowId = this.watchId;
        this.timestamp = timestamp;
    }

    @Override
    protected Long doInBackground(Long... params) {
        // wait until the page script has finished or the task is cancelled
        while (this.running) {
            // The loop never blocks, so only this check or a cleared flag lets it end.
            if (isCancelled()) {
                running = false;
            }
        }
        // When code 10 cancels the task it has already recorded its own status, so nothing more is
        // recorded here.
        if (!isCancelled()) {
            // parser stays null if code 11 never arrived, and then nothing is recorded.
            if (parser != null) {
                watch.regexType = "";
                double priceToRecord = parser.estimatePrice();
                // A zero or negative estimate is recorded as status 2 rather than as a price;
                // estimatePrice returns 0, for example, for an empty entry list or when the best
                // match score stays below 20.
                if (priceToRecord <= 0) {
                    PriceWatchesService.recordCheckStatus(watch, 2, service.getApplicationContext());
                } else {

                    PriceWatchesService.recordPriceCheck(watch, priceToRecord, 0,
                            service.getApplicationContext());
                }
            }
        }

        // Returns the watch id passed to execute, which onPostExecute hands to finishRefresh.
        return params[0].longValue();
    }

    // release the WebView, the receiver and pending callbacks
    protected void cleanup() {
        // Runs from onPostExecute and from either onCancelled, on the main thread. Clients are
        // detached before destroy, and both runnables are removed so that a queued post cannot
        // load into or re-check a destroyed view.
        if (webView != null) {
            webView.stopLoading();
            webView.addJavascriptInterface(null, "");
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        // Clearing the listener keeps later results away from onResult once parser is set to null.
        if (receiver != null) {
            receiver.setListener(null);
            receiver = null;
        }
        PriceWatcher.handler.removeCallbacks(loadUrlRunnable);
        PriceWatcher.handler.removeCallbacks(pageCheckRunnable);
        parser = null;
    }

    /**
     * handles results sent by the page script
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Results that arrive after cancellation are ignored.
        if (!isCancelled()) {
            switch (resultCode) {
                case 1:
                    // Price text that does not parse is added with the value 0.
                    parser.addEntry(
                            resultData.getString("sig"),
                            resultData.getString("price"),
                            resultData.getString("class"),
                            resultData.getString("id"),
                            resultData.getString("ptype")
                    );
                    break;
                case 10:
                    // no entries were found: record the failure and stop
                    if (parser.getEntryCount() == 0) {
                        watch.regexType = "long_delay";
                        // parser.count is the element count from code 11: a page of at most 4
                        // elements is recorded as status 4, and a larger one as status 3.
                        if (parser.count <= 4) {
                            PriceWatchesService.recordCheckStatus(watch, 4, service.getApplicationContext());
                        } else {
                            PriceWatchesService.recordCheckStatus(watch, 3, service.getApplicationContext());
                        }
                        // Cancelling also ends the waiting loop in doInBackground.
                        cancel(true);
                    } else {
                        // Entries exist, so ending the wait lets doInBackground estimate from
                        // them.
                        running = false;
                    }
                    break;
                case 11:
                    // create the estimator from the watch's original values and the element count
                    int pageSize = resultData.getInt("numofelements");
                    // Replaces any earlier estimator and drops the entries added to it. A missing
                    // numofelements key gives 0, and with a count of 0 estimatePrice skips
                    // signature matching and returns 0 unless an entry's id matches.
                    parser = new PriceEstimator(watch.originalSignature, watch.originalPrice,
                            watch.originalClass, watch.originalId, pageSize);
                    break;
            }
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        // result is the watch id returned by doInBackground.
        cleanup();
        service.fetcher.finishRefresh(result);
    }

    @Override
    protected void onCancelled(Long result) {
        // Where AsyncTask provides this variant, overriding it without calling super keeps
        // onCancelled() from also running, so cleanup and finishRefresh happen once.
        cleanup();
        if (service.fetcher != null) {
            service.fetcher.finishRefresh(this.watchId);
        }
    }

    @Override
    protected void onCancelled() {
        // Older platforms call only this variant; it reports the constructor's watch id because
        // there is no background result.
        cleanup();
        if (service.fetcher != null) {
            service.fetcher.finishRefresh(this.watchId);
        }
    }

    @Override
    protected void onPreExecute() {

        // the receiver posts results through a handler on this thread
        receiver = new PriceEyeReceiver(new Handler());
        // This task becomes the listener, so the receiver's results reach onResult.
        receiver.setListener(this);

        // Built in onPreExecute, which runs on the main thread, where a WebView has to be created
        // and used.
        webView = new WebView(service.getApplicationContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAppCacheEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(false);
        // Page JavaScript sees the bridge, which is built on the receiver, as the object named
        // PriceEye.
        webView.addJavascriptInterface(new WebPriceBridge(receiver), "PriceEye");
        webView.setWebChromeClient(new LoggingChromeClient(this));

        // use a custom WebViewClient to run things on page load
        WebViewClient client = new PageLoadClient(this);
        webView.setWebViewClient(client);
        // Both runnables keep a reference to this task, and LoadUrlRunnable cancels it when the
        // view or the watch is gone.
        loadUrlRunnable = new LoadUrlRunnable(webView, watch, this);
        pageCheckRunnable = new WatchRetryTask(watch, service.getApplicationContext(), this);

        // The load work runs on its own thread and is handed both runnables; cleanup removes any
        // of them still queued on PriceWatcher.handler.
        WatchLoadTask task = new WatchLoadTask(watch, service.getApplicationContext(),
                timestamp, loadUrlRunnable, pageCheckRunnable, this);
        Thread tt = new Thread(task);
        tt.start();
    }
}
