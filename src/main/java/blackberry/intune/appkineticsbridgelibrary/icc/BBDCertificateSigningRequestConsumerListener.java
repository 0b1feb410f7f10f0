package blackberry.intune.appkineticsbridgelibrary.icc;

/**
 *  Interface to be implemented by ICC Certificate Signing Request Consumer clients.
 */
public interface BBDCertificateSigningRequestConsumerListener {
    /**
     * Callback used for handling ICC Certificate Signing Request responses.
     *
     * @param aState The status code of the response.
     * @param aStatusDetail Details about the status found in the aState parameter.
     * @param sourceAddress The ICC address the response came from.
     * @param aDelegatedCertificationAuthority The signed certificate returned with the response.
     * @param aIsPrivateCAKey Flag passed on with the signing response.
     */
    public void onCSRDelegationResponse(int aState, String aStatusDetail, String sourceAddress, String aDelegatedCertificationAuthority, boolean aIsPrivateCAKey);

}
