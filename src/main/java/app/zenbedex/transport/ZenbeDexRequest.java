package app.zenbedex.transport;

import android.os.Bundle;

import icc.IccController;
import icc.ValueHolder;

/**
 * Holds a request parked by setPendingRequest until sendPending sends it.
 */
public class ZenbeDexRequest {

    // unique ID of request
    public ValueHolder<String> requestId = new ValueHolder<>(null);

    public String destination;

    // The operation to be done
    public ValueHolder<String> operation = new ValueHolder<>(null);

    // First parameter for the operation, if needed
    public ValueHolder<String> parameterOne = new ValueHolder<>(null);

    // Second parameter for the operation, if needed
    public ValueHolder<String> parameterTwo = new ValueHolder<>(null);

    // extra Gd parameters that is not part of ICC interface
    public Bundle extras;

    /**
     * Attachment names. Null or empty means only the body is sent.
     */
    public String[] files;

    /**
     * Must be set before sending, since its ordinal is taken.
     */
    public IccController.ForegroundPreference sendMode;
}
