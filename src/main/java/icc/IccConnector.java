package icc;

/**
 * connect reports back through the CsrResponseListener; register passes identity fields.
 */
public interface IccConnector
{
    void connect(CsrResponseListener csrResponseListener) throws GeneralIccException;
    
    void register(String organizationName, String organizationUnit, String group, String applicationId, String component, String path, String hash, String digest) throws IccException;
}
