package net.lantalix.priceeye.widget;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import simpledialog.SimpleDialogBuilder;
import simpledialog.SimpleDialogFragment;

import net.lantalix.priceeye.R;

/**
 * Tells the user to tap the marked price they want; the caller sets its one (positive) button.
 */
public class PricesFoundDialogFragment extends SimpleDialogFragment {

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, PricesFoundDialogFragment.class)
                .setMessage(R.string.lbl_msg_tap_marked_price);
    }
}
