/*
 * Closes the soft keyboard when the user presses Done in the text field, and moves focus to the
 * fragment's main view so the field no longer holds it.
 */
package net.lantalix.priceeye.chrome;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

// this class is responsible for handling clicks on the done button
// on the on-screen/soft keyboard
class EditorActionListener implements TextView.OnEditorActionListener {
    final PriceWatchCreatorFragment fragment;

    EditorActionListener(PriceWatchCreatorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed, by returning true; any other action returns false and
        // is left to the text view.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            fragment.mainView.requestFocus();
            InputMethodManager imm = (InputMethodManager) fragment.getActivity()
                    .getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    v.getWindowToken(), 0);
            return true;
        }
        return false;
    }
};
