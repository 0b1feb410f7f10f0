/*
 * Declared in life-cycle order (start, foreground entry, background entry, stop), so ordinal()
 * follows that order.
 */
package app.state;

/** Application life-cycle states, one per background-detection callback. */
public enum AppLifecycleState {
    APPLICATION_STARTED,
    ENTERING_FOREGROUND,
    ENTERED_FOREGROUND,
    ENTERING_BACKGROUND,
    ENTERED_BACKGROUND,
    APPLICATION_STOPPED
}
