/*
 * Shows a message above a progress bar. The values live in fields, and the views are updated only
 * when they exist. setMessage and setProgress always store the value and touch the view only if
 * onCreateContentView has already found it. onCreateContentView replays both stored values into
 * the new views, so calls made earlier are not lost.
 */
package net.lantalix.priceeye.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import simpledialog.SimpleDialogBuilder;
import simpledialog.SimpleDialogFragment;

import net.lantalix.priceeye.R;

/**
 * A message over a horizontal progress bar (0-100). Both can be set before the dialog's view
 * exists. Its negative (Cancel) button answers as a cancel.
 */
public class ProgressDialogFragment extends SimpleDialogFragment {

    /**
     * A message set here takes precedence over the builder's message when the view is created.
     */
    private CharSequence message;
    private int progress;
    private TextView messageView;
    private ProgressBar progressBar;

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, ProgressDialogFragment.class);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, CharSequence message) {
        View view = inflater.inflate(R.layout.dialog_progress, null);
        messageView = (TextView) view.findViewById(R.id.dialog_tx_message);
        progressBar = (ProgressBar) view.findViewById(R.id.dialog_pb_progress);
        // The builder's message is used only while setMessage has not been given a non-null
        // message.
        setMessage(this.message != null ? this.message : message);
        // Zero unless setProgress was called first.
        setProgress(progress);
        return view;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every other button goes through SimpleDialogFragment's usual answer.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            answerCancel();
        } else {
            super.onClick(dialog, which);
        }
    }
}
