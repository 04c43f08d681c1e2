// A small stand-in for a dialog library that is not available: only what this app calls.
package simpledialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog fragment with a title, a message and up to two buttons, built by
 * {@link SimpleDialogBuilder}. A button click is answered to the {@link SimpleDialogListener}, a
 * cancel to the {@link SimpleDialogCancelListener}, each with the request code; then the dialog
 * closes. The listener is the target fragment when it implements the interface, else the activity
 * when it does.
 */
public class SimpleDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    static final String ARG_TITLE = "title";
    static final String ARG_MESSAGE = "message";
    static final String ARG_POSITIVE = "positive_button";
    static final String ARG_NEGATIVE = "negative_button";
    static final String ARG_REQUEST_CODE = "request_code";
    static final String ARG_CANCELABLE = "cancelable";

    /** A builder for a plain dialog. */
    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, SimpleDialogFragment.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(getArguments().getBoolean(ARG_CANCELABLE, true));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence(ARG_TITLE));
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        View content = onCreateContentView(LayoutInflater.from(builder.getContext()), message);
        if (content != null) {
            builder.setView(content);
        } else {
            builder.setMessage(message);
        }
        if (args.getCharSequence(ARG_POSITIVE) != null) {
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE), this);
        }
        if (args.getCharSequence(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), this);
        }
        return builder.create();
    }

    /** A subclass's content in place of the plain message; null keeps the message. */
    protected View onCreateContentView(LayoutInflater inflater, CharSequence message) {
        return null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SimpleDialogListener listener = getButtonListener();
        if (listener == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onPositiveButtonClicked(getRequestCode());
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            listener.onNegativeButtonClicked(getRequestCode());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        answerCancel();
    }

    /** Tells the cancel listener, if any, that the dialog was cancelled. */
    protected void answerCancel() {
        SimpleDialogCancelListener listener = getCancelListener();
        if (listener != null) {
            listener.onCancelled(getRequestCode());
        }
    }

    protected int getRequestCode() {
        return getArguments().getInt(ARG_REQUEST_CODE);
    }

    public SimpleDialogListener getButtonListener() {
        return listener(SimpleDialogListener.class);
    }

    protected SimpleDialogCancelListener getCancelListener() {
        return listener(SimpleDialogCancelListener.class);
    }

    private <T> T listener(Class<T> type) {
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) {
            return type.cast(target);
        }
        return type.isInstance(getActivity()) ? type.cast(getActivity()) : null;
    }
}
