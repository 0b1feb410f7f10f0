/*
 * Bound service that answers peers with the stored ID. Every bind gets the same binder, and each
 * call reads the stored ID afresh.
 */
package com.solmetro.gt.deviceid.provider;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;
import com.solmetro.gt.deviceid.storage.DeviceIDStore;

/**
 * Gives this app's device ID to the peer apps that bind to it. A peer that gets no ID goes on to
 * make one and broadcasts it, so the receiver is registered to take that ID.
 */
public abstract class GTDeviceIDProviderService extends IntentService {

    private final IDeviceIDInterface.Stub binder = new IDeviceIDInterface.Stub() {
        @Override
        public BBDDeviceIDObject getDeviceId() {
            String deviceId = new DeviceIDStore().readDeviceIdFromSharedPref();
            if (deviceId.isEmpty()) {
                // Registering during the peer's call lets the ID that the peer then makes reach
                // this app. register does nothing if a receiver is already waiting.
                DeviceIDReceiver.register();
                // An empty stored ID goes out with status 0; a stored ID goes out with 1001 below.
                return new BBDDeviceIDObject(deviceId, 0);
            }
            return new BBDDeviceIDObject(deviceId, 1001);
        }
    };

    public GTDeviceIDProviderService(String name) {
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
