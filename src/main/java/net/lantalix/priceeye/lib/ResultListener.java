/*
 * Callback that receives a numeric result code with a Bundle of values.
 */
package net.lantalix.priceeye.lib;

import android.os.Bundle;

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }
