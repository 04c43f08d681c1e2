// A small stand-in for a dialog library that is not available: only what this app calls.
package b.a.a.a.a;

/** Answers a dialog cancelled by back or a touch outside, with its request code. */
public interface d {

    void a_(int requestCode);
}
