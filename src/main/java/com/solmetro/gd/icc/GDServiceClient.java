/*
 * Static entry points that forward to the GDServiceClientImpl singleton, which holds the listener
 * and sends through the ICC consumer.
 */
package com.solmetro.gd.icc;

import com.solmetro.gd.icc.impl.GDServiceClientImpl;

/**
 * Consumer side of the service API: sends service requests to other apps.
 */
public final class GDServiceClient {

    private GDServiceClient() {
    }

    /**
     * May be called before ICC is up; the listener is then used once it is.
     */
    public static void setServiceClientListener(GDServiceClientListener listener) throws GDServiceException {
        // The listener is stored and handed to the consumer once the consumer is attached,
        // whichever comes first.
        GDServiceClientImpl.getInstance().setServiceClientListener(listener);
    }

    /**
     * @param params a Serializable payload, or null
     * @return the request id
     */
    public static String sendTo(String application, String serviceId, String version, String method,
                                Object params, String[] attachments, GDICCForegroundOptions option)
            throws GDServiceException {
        // Throws GDServiceException when the consumer is not attached yet or when params is not
        // Serializable.
        return GDServiceClientImpl.getInstance().sendTo(application, serviceId, version, method, params,
                attachments, option);
    }
}
