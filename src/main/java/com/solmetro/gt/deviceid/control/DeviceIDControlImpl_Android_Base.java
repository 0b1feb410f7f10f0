/*
 * Template for device ID controls. triggerObtainDeviceID stores the callback and then runs the
 * subclass's search, and the subclass answers through doDeviceIDCallback.
 */
package com.solmetro.gt.deviceid.control;

import com.solmetro.gt.deviceid.BBDDeviceIDCallback;
import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;

/**
 * Keeps the callback of a request and answers it once; the subclass finds the ID.
 */
public abstract class DeviceIDControlImpl_Android_Base implements DeviceIDControlInterface {

    private BBDDeviceIDCallback mCallback;

    protected abstract void doObtainDeviceID();

    @Override
    public void triggerObtainDeviceID(BBDDeviceIDCallback callback) {
        // Only one callback is held. A second trigger before the answer replaces the first, which
        // is then never called.
        mCallback = callback;
        doObtainDeviceID();
    }

    /**
     * Answers the pending request; an ID arriving later (e.g. broadcast by a peer) is stored but
     * not reported again.
     */
    void doDeviceIDCallback(String deviceId) {
        BBDDeviceIDCallback callback = mCallback;
        // Cleared before the call, so a repeated or re-entrant answer finds no callback and does
        // nothing.
        mCallback = null;
        if (callback != null) {
            callback.onDeviceID(deviceId);
        }
    }

    @Override
    public void deleteBBDDeviceID() {
    }

    @Override
    public void updateBroadcastedDeviceID(String deviceId, DeviceIDReceiver receiver) {
    }
}
