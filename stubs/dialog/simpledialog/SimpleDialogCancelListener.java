// A small stand-in for a dialog library that is not available: only what this app calls.
package simpledialog;

/** Answers a dialog cancelled by back or a touch outside, with its request code. */
public interface SimpleDialogCancelListener {

    void onCancelled(int requestCode);
}
