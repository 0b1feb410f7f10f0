package icc;

/**
 * connect reports back through the CsrResponseListener; register sends a certificate signing
 * request to the delegate application.
 */
public interface IccConnector
{
    void connect(CsrResponseListener csrResponseListener) throws GeneralIccException;
    
    void register(String application, String appId, String appName, String appVersion, String localAddress, String csr, String upn, String csrToken) throws IccException;
}
