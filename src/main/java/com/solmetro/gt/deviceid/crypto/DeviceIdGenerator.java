/*
 * Makes new IDs from SecureRandom bytes, and lets callers check whether an ID from a peer is still
 * awaited.
 */
package com.solmetro.gt.deviceid.crypto;

import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;
import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;

import java.security.SecureRandom;

/**
 * Makes a new device ID: 32 random bytes in hex.
 */
public class DeviceIdGenerator {

    /**
     * True while an ID broadcast by a peer is awaited; a new ID is then not made.
     */
    public static boolean hasRegisteredForDeviceID() {
        return DeviceIDReceiver.isRegistered();
    }

    public BBDDeviceIDObject generateDeviceId() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two uppercase hex digits, so 32 bytes make a 64-character ID.
            // Negative bytes print as their unsigned value, for example -1 as FF.
            id.append(String.format("%02X", b));
        }
        // 1001 is also the status the provider service gives a stored ID.
        return new BBDDeviceIDObject(id.toString(), 1001);
    }
}
