/*
 * Reloads one watch's row through the content resolver and copies it into the in-memory
 * PriceWatch. It then posts two follow-up runnables on PriceWatcher.handler: the success one after
 * delayMillis, and the failure one after 300,000 ms (60000 * 5, five minutes). Every collaborator
 * is held weakly. If the context or watch has been collected, or the query returns no cursor, the
 * PriceCheckTask is cancelled instead.
 */
package net.lantalix.priceeye.lib;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import java.lang.ref.WeakReference;

import net.lantalix.priceeye.obj.PriceWatch;
import net.lantalix.priceeye.providers.PriceWatchUris;

class WatchLoadTask implements Runnable {
	WeakReference<PriceWatch> watchRef;
	WeakReference<Context> contextRef;
	WeakReference<PriceCheckTask> loaderRef;
	WeakReference<Runnable> successRef;
	WeakReference<Runnable> failRef;
	long delayMillis;

	WatchLoadTask(PriceWatch watch, Context context, long waitTime,
			Runnable success, Runnable error, PriceCheckTask task) {
		watchRef = new WeakReference<PriceWatch>(watch);
		contextRef = new WeakReference<Context>(context);
		loaderRef = new WeakReference<PriceCheckTask>(task);
		successRef = new WeakReference<Runnable>(success);
		failRef = new WeakReference<Runnable>(error);
		delayMillis = waitTime;
	}

	@Override
	public void run() {
		Cursor cur = null;
		Context context = this.contextRef.get();
		PriceWatch watch = this.watchRef.get();
		if ((context != null && watch != null)) {
			String[] projection = new String[] { "_id", "orgsig",
					"orgprice", "orgclass",
					"orgid", "regextypeindex", "regextype",
					"url", "description", "curprice",
					"hiprice", "loprice", "curpricedate",
					"lastwatchstatus" };
			cur = context.getContentResolver().query(
					ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, watch.rowId),
					projection, null, null, null);
			if (cur != null) {
				// The row is read into a fresh PriceWatch and copied over the existing object, so
				// everything holding that reference sees the refreshed fields.
				watch.copyFrom(new PriceWatch(cur));
				Runnable success = this.successRef.get();
				if (success != null) {
					PriceWatcher.handler.postDelayed(success, delayMillis);
				}
				Runnable error = this.failRef.get();
				if (error != null) {
					// Posted whatever the load found, independently of the success runnable.
					PriceWatcher.handler.postDelayed(error, 60000 * 5);
				}
				cur.close();
			}
		}
		PriceCheckTask loader = this.loaderRef.get();
		// cur stays null whenever context or watch was missing, so the cur test alone already
		// covers those cases.
		if (((context == null) || (watch == null) || (cur == null))
				&& loader != null) {
			loader.cancel(true);
		}
	}
}
