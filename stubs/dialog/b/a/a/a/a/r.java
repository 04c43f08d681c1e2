// A small stand-in for a dialog library that is not available: only what this app calls.
package b.a.a.a.a;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/** Builds and shows an {@link o} (or a subclass); each setter returns this builder. */
public class r {

    private final Context context;
    private final FragmentManager fragmentManager;
    private final Class<? extends o> type;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positive;
    private CharSequence negative;
    private Fragment target;
    private int requestCode;
    private String tag = "dialog";
    private boolean cancelable = true;

    public r(Context context, FragmentManager fragmentManager, Class<? extends o> type) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.type = type;
    }

    /** The message. */
    public r a(CharSequence message) {
        this.message = message;
        return this;
    }

    public r c(int messageId) {
        return a(context.getText(messageId));
    }

    /** The title. */
    public r b(CharSequence title) {
        this.title = title;
        return this;
    }

    public r b(int titleId) {
        return b(context.getText(titleId));
    }

    /** The positive button's text. */
    public r c(CharSequence text) {
        positive = text;
        return this;
    }

    public r d(int textId) {
        return c(context.getText(textId));
    }

    /** The negative button's text. */
    public r d(CharSequence text) {
        negative = text;
        return this;
    }

    public r e(int textId) {
        return d(context.getText(textId));
    }

    /** The fragment answered, when it implements the listeners, and the request code. */
    public r a(Fragment target, int requestCode) {
        this.target = target;
        this.requestCode = requestCode;
        return this;
    }

    /** The request code alone: the activity is answered. */
    public r a(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** The tag the dialog is shown under. */
    public r a(String tag) {
        this.tag = tag;
        return this;
    }

    /** Whether back or a touch outside cancels the dialog. */
    public r a(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** The dialog's arguments; a subclass adds its own. */
    protected Bundle b() {
        Bundle args = new Bundle();
        args.putCharSequence(o.ARG_TITLE, title);
        args.putCharSequence(o.ARG_MESSAGE, message);
        args.putCharSequence(o.ARG_POSITIVE, positive);
        args.putCharSequence(o.ARG_NEGATIVE, negative);
        args.putInt(o.ARG_REQUEST_CODE, requestCode);
        args.putBoolean(o.ARG_CANCELABLE, cancelable);
        return args;
    }

    /** Shows the dialog under the tag and returns it. */
    public o c() {
        o dialog = (o) Fragment.instantiate(context, type.getName(), b());
        if (target != null) {
            dialog.setTargetFragment(target, requestCode);
        }
        fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        return dialog;
    }
}
