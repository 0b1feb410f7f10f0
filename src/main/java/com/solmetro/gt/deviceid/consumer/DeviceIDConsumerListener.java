/*
 * One method carries both outcomes: the peer's object, and a flag telling whether the lookup
 * failed.
 */
package com.solmetro.gt.deviceid.consumer;

import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;

/**
 * Receives the device ID a peer app gave, or an error.
 */
public interface DeviceIDConsumerListener {
    void onResult(BBDDeviceIDObject deviceIDObject, boolean isError);
}
