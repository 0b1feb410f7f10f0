package blackberry.intune.appkineticsbridgelibrary.services;

/**
 * Represents a server supported by a service on the service provider app
 */
public class BBDAppServer {
	
    /**
     * Fields are public and mutable; BBDServiceProvider copies each entry instead of keeping the
     * caller's object.
     */
    public String server;
    public int port;
    public int priority;
    
    /**
     * @param serverIn The server URI
     * @param portIn A port number
     * @param priorityIn A priority level
     */
    public  BBDAppServer(String serverIn, int portIn, int priorityIn){
    	this.server = serverIn;
    	this.port = portIn;
    	this.priority = priorityIn;
    }
}
