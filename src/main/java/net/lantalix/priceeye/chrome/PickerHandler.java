/*
 * Holds a fragment only weakly and passes each message to the base Handler only while that
 * fragment has not been garbage collected.
 */
package net.lantalix.priceeye.chrome;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class PickerHandler extends Handler {
    
	private final WeakReference<PricePickerFragment> fragmentRef;
    
    public PickerHandler(PricePickerFragment fragment) {
        fragmentRef = new WeakReference<PricePickerFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        
        // A null reference means the fragment is gone, so the message is dropped.
        PricePickerFragment f = fragmentRef.get();
        if (f != null) {
            super.handleMessage(msg);
        }
    }
	

}
