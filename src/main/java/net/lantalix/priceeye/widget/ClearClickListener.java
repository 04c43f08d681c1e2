package net.lantalix.priceeye.widget;

import android.view.View;

import simpledialog.SimpleDialogListener;

class ClearClickListener implements View.OnClickListener {

    final ReportDialogFragment owner;

    ClearClickListener(ReportDialogFragment owner) {
        this.owner=owner;
    }

    @Override
    public void onClick(View view) {
        SimpleDialogListener listener = owner.getButtonListener();
        // The listener may be null; the text field is cleared and the dialog closes either way.
        if (listener!=null) {
            listener.onNegativeButtonClicked(owner.requestCode);
        }
        owner.textField.setText(null);
        owner.dismissAllowingStateLoss();
    }

}
