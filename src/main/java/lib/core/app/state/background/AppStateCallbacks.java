/*
 * Declares six app lifecycle notifications; BackgroundDetectionManager calls each "entering"
 * method before its matching "entered" one.
 */
package lib.core.app.state.background;

/**
 * Told when the app moves between the foreground and the background.
 */
public interface AppStateCallbacks {

    void onForegroundEntered();

    void onForegroundEntering();

    void onApplicationStopped();

    void onBackgroundEntering();

    void onApplicationStarted();

    void onBackgroundEntered();
}
