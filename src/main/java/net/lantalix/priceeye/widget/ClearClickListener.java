package net.lantalix.priceeye.widget;

import android.view.View;

import b.a.a.a.a.e;

class ClearClickListener implements View.OnClickListener {

    final ReportDialogFragment owner;

    ClearClickListener(ReportDialogFragment owner) {
        this.owner=owner;
    }

    @Override
    public void onClick(View view) {
        e session = owner.N();
        // The session may be null; the text field is cleared and a() runs either way.
        if (session!=null) {
            session.c(owner.target);
        }
        owner.textField.setText(null);
        owner.a();
    }

}
