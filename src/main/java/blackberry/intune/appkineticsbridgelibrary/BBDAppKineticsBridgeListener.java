/*
 * Receives each state the native library reports, after the bridge updates its activation state.
 */
package blackberry.intune.appkineticsbridgelibrary;

public interface  BBDAppKineticsBridgeListener {
    void onAppKineticsBridgeState(BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState state);
}
