/*
 * Holds the outcome of an ICC receiver lookup: whether a component was found, its package,
 * activity or service name, protocol version and the name it was requested under. Every field
 * except activityName is fixed at construction, and getFullName builds a component name from the
 * stored parts.
 */
package app.activation;

import icc.ProtocolVersion;

public class IccTarget {
    private boolean found = false;
    private String packageName = null;
    private String activityName = null;
    private String serviceName = null;
    private ProtocolVersion protocolVersion = null;
    private String requestedName = null;
    
    public IccTarget(final boolean found, final String packageName, final String activityName, final String serviceName, 
            final ProtocolVersion protocolVersion, final String requestedName) {
        this.found = found;
        this.packageName = packageName;
        this.activityName = activityName;
        this.serviceName = serviceName;
        this.protocolVersion = protocolVersion;
        this.requestedName = requestedName;
    }

    public String getActivityName() {
        return activityName;
    }
    
    /**
     * A service name takes priority: package "com.x" with service "Svc" gives "com.x.Svc".
     * Otherwise an activity name that contains the package anywhere, like "com.x.Main", is
     * returned unchanged, and a bare "Main" becomes "com.x.Main".
     */
    public String getFullName() {
        if (serviceName != null) {
            return packageName + "." + serviceName;
        }
        
        if (activityName.indexOf(packageName) != -1) {
            return activityName;
        }
        
        return packageName + "." + activityName;
    }

    /**
     * Returns the name under which the receiver was requested.
     */
    public String getRequestedName() {
        return requestedName;
    }

    public String getPackageName() {
        return packageName;
    }
    
    public String getServiceName() {
        return serviceName;
    }
    
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isFound() {
        return found;
    }

    public void setActivityName(final String activityName) {
        this.activityName = activityName;
    }
    
}
