/*
 * Forwards results delivered through the given Handler to a listener that is held only weakly, so
 * the receiver never keeps the listener alive; once the listener is collected, results are
 * dropped.
 */
package net.lantalix.priceeye.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

public class PriceEyeReceiver extends ResultReceiver
{
    private WeakReference<ResultListener> listener;

    public PriceEyeReceiver(Handler handler){
		super(handler);
	}

    public void setListener(ResultListener listener)
	{
		this.listener = new WeakReference<ResultListener>(listener);
	}

    @Override
	protected void onReceiveResult(int resultCode, Bundle resultData)
	{
		// setListener must run before any result arrives, because the reference field is null
		// until then and get() would fail.
		ResultListener resultListener = this.listener.get();

		if (resultListener != null)
		{
			resultListener.onResult(resultCode, resultData);
		}
	}
}
