package com.solmetro.gt.ndkproxy.icc;

import icc.ProtocolVersion;

/**
 * Pairs a service bundle ID with the protocol version that service supports. Neither value changes
 * after construction.
 */
public final class IccSession
{
    private String serviceBundleId;
    private ProtocolVersion serviceVersion; // Version of the other app's implementation

    /**
     * Creates an ICC Session.
     * @param serviceBundleId - Specifies the service Bundle ID.
     * @param serviceVersion - Specifies the ICC version supported by the service.
     * @see ProtocolVersion
     */
    public IccSession(String serviceBundleId, ProtocolVersion serviceVersion)
    {
        this.serviceBundleId = serviceBundleId;
        this.serviceVersion = serviceVersion;
    }

    /**
     * Gets the serviceBundleId
     * @return the serviceBundleId
     */
    public String getServiceBundleId()
    {
        return serviceBundleId;
    }

    /**
     * Gets the serviceVersion
     * @return the serviceVersion
     */
    public ProtocolVersion getServiceVersion()
    {
        return serviceVersion;
    }
}
