/*
 * Caps running PriceCheckTask fetches at three and queues further watch ids in arrival order;
 * every method is synchronized on the scheduler. startRefresh either starts a task or queues the
 * id. finishRefresh removes a task and promotes the next queued id, and once nothing runs or waits
 * it stops the PriceWatcher service. Each start and end also spawns a thread that updates the
 * watch's refreshing preference. After cancelAll nulls both collections, finishRefresh returns at
 * once.
 */
package net.lantalix.priceeye.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

class RefreshScheduler {
	final PriceWatcher watcher;
	private android.support.v4.util.LongSparseArray<PriceCheckTask> runningTasks;
	private LinkedBlockingQueue<Long> pendingIds;
	private int maxConcurrent;
	
	public RefreshScheduler(PriceWatcher watcher) {
		this.watcher = watcher;
		maxConcurrent = 3;
		runningTasks = new android.support.v4.util.LongSparseArray<PriceCheckTask>();
		pendingIds = new LinkedBlockingQueue<Long>();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	synchronized void cancelAll(){
		pendingIds.clear();
		if(runningTasks.size() > 0 ){
			for( long pos = 0; pos < runningTasks.size(); pos++ ){
				PriceCheckTask c = runningTasks.valueAt( (int) pos );
				c.cancel(true);
			}
			runningTasks.clear();
		}
        // Sets status of all watches to non-refreshing in the background
		Thread t = new Thread(new StopAllRefreshTask(this));
		t.start();
		pendingIds = null;
		runningTasks = null;
	}
	
	@SuppressLint("NewApi")
	synchronized void startRefresh(Long rowId){
		// Sets status of currently refreshing watch to refreshing == true in the background
		Thread t = new Thread(new RefreshStartTask(this, rowId));
		t.start();
		// An id already running or queued is ignored, though the start thread above still runs for
		// it.
		if(runningTasks.get(rowId) == null && !pendingIds.contains(rowId)){
			if(runningTasks.size() < maxConcurrent){
				runningTasks.put(rowId, createFetchTask(rowId));
			} else {
				pendingIds.offer(rowId);
			}
		}
	}
	
	@SuppressLint("NewApi")
	synchronized void finishRefresh(Long rowId){
		if(runningTasks == null || pendingIds == null) return;
		PriceCheckTask currJob = runningTasks.get(rowId);
		if(currJob != null){
			currJob.cancel(true);
		}
		runningTasks.remove(rowId);
		Long newJob = pendingIds.poll();
		if(newJob != null){
			runningTasks.put(newJob, createFetchTask(newJob));
		}
		// Sets status of currently refreshing watch to refreshing == false in the background
		if(!pendingIds.contains(rowId) && runningTasks.get(rowId) == null){
			Thread t = new Thread(new RefreshEndTask(this, rowId));
			t.start();
		}
		if(runningTasks.size() == 0 && pendingIds.size() == 0){
			watcher.stopSelf();
		}
	}
	
	synchronized void dropPending(Long rowId){
		ArrayList<Long> l = new ArrayList<Long>();
		l.add(rowId);
		// removeAll drops every queued copy of the id before the normal finish path runs.
		pendingIds.removeAll(l);
		finishRefresh(rowId);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	synchronized PriceCheckTask createFetchTask(Long rowId){
		// Space task starts at least 3 seconds apart
		long timeToWait = 0;
		// Example: last start at T and now T+1000 give a 2000 ms wait and lastTimestamp T+3000; an
		// immediate second call waits 3000+2000 = 5000 ms, so back-to-back starts chain 3 s apart.
		if((System.currentTimeMillis() - 3000) < PriceWatcher.lastTimestamp){
			timeToWait = 3000 - (System.currentTimeMillis() - PriceWatcher.lastTimestamp);
		}
		PriceWatcher.lastTimestamp = System.currentTimeMillis() + timeToWait;
		PriceCheckTask t = new PriceCheckTask(this.watcher, rowId, timeToWait);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rowId);
		} else {
			t.execute(rowId);
		}
		return t;
	}
}
