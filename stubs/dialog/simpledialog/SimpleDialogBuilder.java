// A small stand-in for a dialog library that is not available: only what this app calls.
package simpledialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/** Builds and shows a {@link SimpleDialogFragment} (or a subclass); each setter returns this builder. */
public class SimpleDialogBuilder {

    private final Context context;
    private final FragmentManager fragmentManager;
    private final Class<? extends SimpleDialogFragment> type;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positive;
    private CharSequence negative;
    private Fragment target;
    private int requestCode;
    private String tag = "dialog";
    private boolean cancelable = true;

    public SimpleDialogBuilder(Context context, FragmentManager fragmentManager,
            Class<? extends SimpleDialogFragment> type) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.type = type;
    }

    /** The message. */
    public SimpleDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public SimpleDialogBuilder setMessage(int messageId) {
        return setMessage(context.getText(messageId));
    }

    /** The title. */
    public SimpleDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public SimpleDialogBuilder setTitle(int titleId) {
        return setTitle(context.getText(titleId));
    }

    /** The positive button's text. */
    public SimpleDialogBuilder setPositiveButtonText(CharSequence text) {
        positive = text;
        return this;
    }

    public SimpleDialogBuilder setPositiveButtonText(int textId) {
        return setPositiveButtonText(context.getText(textId));
    }

    /** The negative button's text. */
    public SimpleDialogBuilder setNegativeButtonText(CharSequence text) {
        negative = text;
        return this;
    }

    public SimpleDialogBuilder setNegativeButtonText(int textId) {
        return setNegativeButtonText(context.getText(textId));
    }

    /** The fragment answered, when it implements the listeners, and the request code. */
    public SimpleDialogBuilder setTargetFragment(Fragment target, int requestCode) {
        this.target = target;
        this.requestCode = requestCode;
        return this;
    }

    /** The tag the dialog is shown under. */
    public SimpleDialogBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /** Whether back or a touch outside cancels the dialog. */
    public SimpleDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** The dialog's arguments; a subclass adds its own. */
    protected Bundle prepareArguments() {
        Bundle args = new Bundle();
        args.putCharSequence(SimpleDialogFragment.ARG_TITLE, title);
        args.putCharSequence(SimpleDialogFragment.ARG_MESSAGE, message);
        args.putCharSequence(SimpleDialogFragment.ARG_POSITIVE, positive);
        args.putCharSequence(SimpleDialogFragment.ARG_NEGATIVE, negative);
        args.putInt(SimpleDialogFragment.ARG_REQUEST_CODE, requestCode);
        args.putBoolean(SimpleDialogFragment.ARG_CANCELABLE, cancelable);
        return args;
    }

    /** Shows the dialog under the tag and returns it. */
    public SimpleDialogFragment show() {
        SimpleDialogFragment dialog = (SimpleDialogFragment) Fragment.instantiate(context, type.getName(),
                prepareArguments());
        if (target != null) {
            dialog.setTargetFragment(target, requestCode);
        }
        fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        return dialog;
    }
}
