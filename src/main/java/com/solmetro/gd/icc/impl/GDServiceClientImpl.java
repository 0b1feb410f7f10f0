/*
 * A singleton that joins the ICC consumer and the app's client listener under its own lock.
 * Whichever of setConsumerInterface and setServiceClientListener runs last, the consumer ends up
 * holding the current listener. sendTo wraps params in a Bundle under GDBundlePayLoad and passes
 * the request to the consumer.
 */
package com.solmetro.gd.icc.impl;

import android.os.Bundle;

import blackberry.intune.appkineticsbridgelibrary.icc.BBDICCConsumer;

import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceException;

import icc.IccException;

import java.io.Serializable;

/**
 * Joins the app's client listener to the ICC consumer, in whichever order the two arrive, and
 * sends requests through the consumer.
 */
public final class GDServiceClientImpl {

    private static GDServiceClientImpl instance;

    private BBDICCConsumer consumer;
    private GDServiceClientListener listener;

    public static synchronized GDServiceClientImpl getInstance() {
        if (instance == null) {
            instance = new GDServiceClientImpl();
        }
        return instance;
    }

    public synchronized void setConsumerInterface(BBDICCConsumer consumer) {
        this.consumer = consumer;
        // Pushes the stored listener even while it is still null, so a listener set earlier is not
        // lost.
        consumer.setListener(listener);
    }

    public synchronized void setServiceClientListener(GDServiceClientListener listener) {
        this.listener = listener;
        if (consumer != null) {
            consumer.setListener(listener);
        }
    }

    public String sendTo(String application, String serviceId, String version, String method, Object params,
                         String[] attachments, GDICCForegroundOptions option) throws GDServiceException {
        BBDICCConsumer consumer;
        // Only the read is locked; the send runs outside the lock, so it does not hold up listener
        // changes.
        synchronized (this) {
            consumer = this.consumer;
        }
        if (consumer == null) {
            throw new GDServiceException("ICC is not initialised");
        }
        // null is allowed and stored as a null entry; a String or any other Serializable passes.
        if (params != null && !(params instanceof Serializable)) {
            throw new GDServiceException("params are not Serializable");
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("GDBundlePayLoad", (Serializable) params);
        try {
            // The foreground option is converted by name, and an IccException is rewrapped keeping
            // only its message.
            return consumer.sendTo(application, serviceId, version, method, bundle, attachments,
                    option.toForegroundPreference());
        } catch (IccException e) {
            throw new GDServiceException(e.getMessage());
        }
    }
}
