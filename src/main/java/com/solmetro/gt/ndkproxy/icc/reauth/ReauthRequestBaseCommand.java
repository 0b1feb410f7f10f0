/*
 * Common base for reauthentication commands: holds the IccManager, the DH container store and side
 * channel taken from it, and an optional parameter map. setIccManager must run before a subclass
 * uses _sideChannel or _dhContainerStore.
 */
package com.solmetro.gt.ndkproxy.icc.reauth;

import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;
import com.solmetro.gt.ndkproxy.icc.IccManager;

import icc.sidechannel.SideChannelSignallingImpl;

import java.util.HashMap;
import java.util.Map;

public abstract class ReauthRequestBaseCommand {

    public static final String TAG = "Reauth";

    protected IccManager iccManager;
    protected Map<String, Object> params;
    protected SideChannelSignallingImpl _sideChannel;
    protected HashMap<String, GTContainerCrypto> _dhContainerStore;

    /**
     * Leaves every field null; ReauthRequestToSend uses this path, so it needs setIccManager
     * before sending.
     */
    public ReauthRequestBaseCommand() {
    }

    public void setIccManager(IccManager iccManager) {
        this.iccManager = iccManager;
        this._dhContainerStore = iccManager.getDHStore();
        this._sideChannel = iccManager.getSideChannel();
    }

    public ReauthRequestBaseCommand(IccManager iccManager) {
        setIccManager(iccManager);
    }

    public ReauthRequestBaseCommand(IccManager iccManager, Map<String, Object> params) {
        this(iccManager);
        this.params = params;
    }
}
