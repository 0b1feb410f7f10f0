/*
 * Declares the control surface of the inter-container channel: the connector, callbacks and
 * session it hands out, trust and forwarding checks on incoming intents, replay of held intents,
 * and registration of state listeners. ForegroundPreference states which side should be in the
 * foreground, and fromValue turns an int into one.
 */
package icc;

import android.content.ComponentName;
import android.content.Intent;

public interface IccController {
    public static enum ForegroundPreference {
        PreferMeInForeground,
        PreferPeerInForeground,
        NoForegroundPreference;

        /**
         * Maps by ordinal: 0 gives PreferMeInForeground and 1 gives PreferPeerInForeground. Any
         * other value, including a negative one, gives NoForegroundPreference. Reordering the
         * constants changes this mapping.
         */
        public static ForegroundPreference fromValue(int v) {
            if (v == PreferMeInForeground.ordinal()) {
                return PreferMeInForeground;
            }
            if (v == PreferPeerInForeground.ordinal()) {
                return PreferPeerInForeground;
            }
            // NoForegroundPreference is also the fallback, so its own ordinal, 2, reaches it here
            // as well.
            return NoForegroundPreference;
        }
    };

    IccConnector getConnector();

    SessionCallbacks getCallbacks();

    /**
     * Releases the intents held while the library was not ready and replays them.
     */
    void processPendingRequests();

    IccConnection getSession();

    boolean isTrusted(String targetPackage);

    /**
     * Takes the intent, whether the container is ready, and the sender component, which may be
     * null as the tests pass it.
     */
    boolean shouldForward(Intent intent, boolean containerReady, ComponentName senderComponent);

    /**
     * Registers a listener for state updates.
     */
    void addStateListener(StateListener stateListener);

    /**
     * Unregisters a listener for state updates.
     */
    void removeStateListener(StateListener stateListener);
}
