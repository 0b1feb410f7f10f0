package blackberry.intune.appkineticsbridgelibrary.services;

/**
 * Represents a single service that can be provided on a service provider app.
 */
public final class BBDServiceDetail {
    
    /**
     * Service identifier
     */
    private String identifier;
    
    /**
     * Service version
     */
    private String version;
    
    /**
     * Service type
     */
    private BBDServiceType serviceType;
    
    /**
     * Constructor with a BBDServiceType
     * 
     * @param identifierIn The service identifier
     * @param versionIn The service version
     * @param serviceTypeIn The service type
     */
    public BBDServiceDetail(String identifierIn,  String versionIn, BBDServiceType serviceTypeIn){
        // No argument is checked; any of them may be stored as null.
        this.identifier = identifierIn;
        this.version = versionIn;
        this.serviceType = serviceTypeIn;
    }    
    
    /**
     * Constructor with an int determining the BBDServiceType
     *
     * @param identifierIn The service identifier
     * @param versionIn The service version 
     * @param serviceTypeIn The service type
     */
    public BBDServiceDetail(String identifierIn,  String versionIn, int serviceTypeIn){
        this.identifier = identifierIn;
        this.version = versionIn;
        // Only 0 maps to GD_SERVICE_TYPE_APPLICATION; any other value, negatives included, maps to
        // GD_SERVICE_TYPE_SERVER.
        if(serviceTypeIn == 0){
            this.serviceType = BBDServiceType.GD_SERVICE_TYPE_APPLICATION;
        }else{
            this.serviceType = BBDServiceType.GD_SERVICE_TYPE_SERVER;
        }
    }

    /**
     * @return The service identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return The service type
     */
    public BBDServiceType getServiceType() {
        return serviceType;
    }

    /**
     * @return The service version
     */
    public String getVersion() {
        return version;
    }
}
