/*
 * Single-method interface; implementers get the ID as a string.
 */
package com.solmetro.gt.deviceid;

/**
 * Receives the device ID once it is known.
 */
public interface BBDDeviceIDCallback {
    void onDeviceID(String deviceId);
}
