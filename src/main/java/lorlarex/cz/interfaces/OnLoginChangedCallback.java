/*
 * Single-method listener that receives the new logged-in state as a boolean.
 */
package lorlarex.cz.interfaces;

public interface OnLoginChangedCallback {
    void loginChanged(boolean isLoggedIn);
}
