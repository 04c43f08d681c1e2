/*
 * Host callbacks for PriceWatchDetailFragment: open the editor, handle a deleted watch.
 */
package net.lantalix.priceeye.chrome;

import android.os.Bundle;

public interface PriceWatchDetailListener {
    void openEditor(Bundle b);
    void onWatchDeleted();
}
