/*
 * Posted work that loads the watch's URL into the check's WebView. It holds the view, the watch
 * and the task only through weak references, so a queued post keeps none of them reachable.
 */
package net.lantalix.priceeye.lib;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

import net.lantalix.priceeye.obj.PriceWatch;

class LoadUrlRunnable implements Runnable {
    WeakReference<WebView> viewRef;
    WeakReference<PriceWatch> watchRef;
    WeakReference<PriceCheckTask> taskRef;

    LoadUrlRunnable(WebView view, PriceWatch watch, PriceCheckTask task) {
        viewRef = new WeakReference<WebView>(view);
        watchRef = new WeakReference<PriceWatch>(watch);
        taskRef = new WeakReference<PriceCheckTask>(task);
    }

    @Override
    public void run() {
        WebView view = viewRef.get();
        PriceWatch watch = watchRef.get();
        String url = null;

        if (watch != null) {
            url = watch.url;
        }

        if (view != null && url != null) {
            view.loadUrl(url);
        } else {
            // A collected view or watch, or a watch without a URL, cancels the check instead,
            // which ends its waiting loop.
            PriceCheckTask task = taskRef.get();
            if (task != null) {
                task.cancel(true);
            }
        }
    }
}
