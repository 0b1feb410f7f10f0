package blackberry.intune.appkineticsbridgelibrary.services;

import com.solmetro.gd.error.GDNotAuthorizedError;

import java.util.Vector;

/**
 * Represents the object responsible for service discovery
 */
public class BBDServiceDiscovery {

    /**
     * 
     * @return A vector of all BBDServiceProvider objects seen on the system.
     * @throws GDNotAuthorizedError
     */
    public static Vector<BBDServiceProvider> getServiceProviders() throws GDNotAuthorizedError {
    	// Delegates to the BBDApplicationService singleton; any GDNotAuthorizedError raised there
    	// reaches the caller unchanged.
    	return BBDApplicationService.getInstance().getServiceProviders();
    }
    
    /**
     * 
     * @param identifier The service identifier
     * @param version The service version
     * @param serviceType The service type
     * @return A vector of BBDServiceProvider objects that provide the desired identifier, version and type.
     * @throws GDNotAuthorizedError
     */
    public static Vector<BBDServiceProvider> getServiceProvidersFor(String identifier, String version, BBDServiceType serviceType) throws GDNotAuthorizedError {
    	// Matching on identifier, version and type is done entirely by BBDApplicationService.
    	return BBDApplicationService.getInstance().getServiceProvidersForService(identifier, version, serviceType);
    }
}
