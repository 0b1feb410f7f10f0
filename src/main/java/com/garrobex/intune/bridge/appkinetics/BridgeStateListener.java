package com.garrobex.intune.bridge.appkinetics;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;

/**
 * Notified of state transitions of the bridge library.
 */
public interface BridgeStateListener {
    /**
     * Called in arrival order on the dispatching thread, with the manager's lock held; each queued
     * state reaches only the listeners registered when it is dispatched.
     */
    void onBridgeStateChanged(BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState state);
}
