// A small stand-in for a dialog library that is not available: only what this app calls.
package simpledialog;

/** Answers a dialog's buttons with the request code the dialog was built with. */
public interface SimpleDialogListener {

    /** The positive button was clicked. */
    void onPositiveButtonClicked(int requestCode);

    /** The negative button was clicked. */
    void onNegativeButtonClicked(int requestCode);
}
