/*
 * Hands the callback to the shared DeviceIDControl instance, which starts the lookup. The result
 * comes only through the callback.
 */
package com.solmetro.gt.deviceid;

import com.solmetro.gt.deviceid.control.DeviceIDControl;

/**
 * Obtains the device ID shared by the BBD apps of this device. The callback comes later, from the
 * main thread, never inside the call.
 */
public class BBDDeviceID {

    /**
     * @param refresh passed as true by the only caller; the stored ID is used whenever there is one
     */
    public void getBBDDeviceID(BBDDeviceIDCallback callback, boolean refresh) {
        DeviceIDControl.getInstance().triggerObtainDeviceID(callback);
    }
}
