/*
 * The operations of a device ID control: start a request with a callback, delete the ID, and take
 * an ID a peer broadcast, together with the receiver that got it.
 */
package com.solmetro.gt.deviceid.control;

import com.solmetro.gt.deviceid.BBDDeviceIDCallback;
import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;

public interface DeviceIDControlInterface {

    void deleteBBDDeviceID();

    void triggerObtainDeviceID(BBDDeviceIDCallback callback);

    void updateBroadcastedDeviceID(String deviceId, DeviceIDReceiver receiver);
}
