package net.lantalix.priceeye.widget;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import b.a.a.a.a.o;
import b.a.a.a.a.r;

import net.lantalix.priceeye.R;

/**
 * Tells the user to tap the marked price they want; the caller sets its one (positive) button.
 */
public class PricesFoundDialogFragment extends o {

    public static r createBuilder(Context context, FragmentManager fragmentManager) {
        return new r(context, fragmentManager, PricesFoundDialogFragment.class)
                .c(R.string.lbl_msg_tap_marked_price);
    }
}
