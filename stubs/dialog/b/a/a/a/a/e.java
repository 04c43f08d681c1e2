// A small stand-in for a dialog library that is not available: only what this app calls.
package b.a.a.a.a;

/** Answers a dialog's buttons with the request code the dialog was built with. */
public interface e {

    /** The positive button was clicked. */
    void b(int requestCode);

    /** The negative button was clicked. */
    void c(int requestCode);
}
