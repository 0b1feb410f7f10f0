/*
 * Waits for an ID broadcast by a peer. register and onReceive share the static registered field,
 * which stands for the one receiver that is currently waiting.
 */
package com.solmetro.gt.deviceid.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solmetro.gt.deviceid.control.DeviceIDControl;
import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;

import app.context.ContextHolder;

/**
 * Takes the device ID a peer app broadcasts after making it. Registered while an ID from a peer
 * is awaited; DeviceIDControl unregisters it once the ID is taken.
 */
public class DeviceIDReceiver extends BroadcastReceiver {

    /**
     * Guarded by the class lock; null means no receiver is waiting.
     */
    private static DeviceIDReceiver registered;

    public static synchronized void register() {
        // Further calls while a receiver waits register nothing more.
        if (registered == null) {
            registered = new DeviceIDReceiver();
            // Exported, so broadcasts sent by other apps, where the peers run, can reach it.
            ContextHolder.getInstance().getContext().registerReceiver(registered,
                    new IntentFilter("com.garrobex.bbd.intent.action.ACTION_ID_BROADCAST"), Context.RECEIVER_EXPORTED);
        }
    }

    public static synchronized boolean isRegistered() {
        return registered != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BBDDeviceIDObject idObject = intent.getParcelableExtra("DeviceIDObject");
        // A broadcast without the ID object is ignored, and the receiver keeps waiting.
        if (idObject == null) {
            return;
        }
        synchronized (DeviceIDReceiver.class) {
            // Cleared before the ID is handed on, so a later register creates a fresh receiver.
            registered = null;
        }
        DeviceIDControl.getInstance().updateBroadcastedDeviceID(idObject.getDeviceId(), this);
    }
}
