package blackberry.intune.appkineticsbridgelibrary.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Vector;

/**
 * Represents a single GD service provider app.
 */
public final class BBDServiceProvider {

    private String identifier;
    private String version;
    private String name;
    private String address;
    private boolean iconPending;
    private Bitmap icon;
    private Vector <BBDAppServer> serverCluster;
    private Vector <BBDServiceDetail> services;
    
    /**
     * Constructor with iconPending and a Server cluster.
     * 
     * @param identifierIn The application identifier (package name)
     * @param versionIn The application version string
     * @param nameIn A user friendly name for the application
     * @param addressIn The inter-applicaton communication address
     * @param iconDataIn An array of bytes representing a PNG or JPG icon
     * @param iconPendingIn If this is true, and `icon_data' is null, the app will fetch the icon itself if necessary
     * @param serverClusterIn Any servers being supplied by this application, as BBDAppServer objects
     * @param servicesIn An array of BBDServiceDetail objects, describing each service
     */
    public BBDServiceProvider(String identifierIn, String versionIn, String nameIn, String addressIn, byte[] iconDataIn, boolean iconPendingIn, Object[] serverClusterIn, Object[] servicesIn){
        
    	this.identifier = identifierIn;
        this.version = versionIn;
        this.name = nameIn;
        this.address = addressIn;
        this.iconPending = iconPendingIn;
        
        // Null or empty data leaves icon null; decodeByteArray also returns null for bytes it
        // cannot decode, so getIcon may return null.
        if(iconDataIn != null && iconDataIn.length > 0){
            this.icon = BitmapFactory.decodeByteArray(iconDataIn, 0, iconDataIn.length);
        }
        
        // Each element must be a BBDAppServer; any other type throws ClassCastException and a null
        // element throws NullPointerException. Entries are copied, so later changes to the inputs
        // do not reach this provider.
        this.serverCluster = new Vector <BBDAppServer>();
        if(serverClusterIn != null){
        	for(int i = 0; i < serverClusterIn.length; i++){
        		BBDAppServer server = (BBDAppServer)serverClusterIn[i];
            	this.serverCluster.add(new BBDAppServer(server.server, server.port, server.priority));
        	}
        }
        
        this.services = new Vector <BBDServiceDetail> ();
        if(servicesIn != null){
        	for(int j = 0; j < servicesIn.length; j++){
        		// Copies each detail with its enum type, so the type is kept exactly.
        		BBDServiceDetail service = (BBDServiceDetail)servicesIn[j];
        		this.services.add(new BBDServiceDetail(service.getIdentifier(), service.getVersion(), service.getServiceType()));
        	}
        }
    }
    
    /**
     * Only difference is that there's no serverCluster 
     */
    public BBDServiceProvider(String identifierIn, String versionIn, String nameIn, String addressIn, byte[] iconDataIn, boolean iconPendingIn, Object[] servicesIn){
        // This constructor leaves serverCluster null, so getServerCluster returns null here, not
        // the empty Vector the other constructor gives.
        this.identifier = identifierIn;
        this.version = versionIn;
        this.name = nameIn;
        this.address = addressIn;
        this.iconPending = iconPendingIn;
        
        if(iconDataIn != null && iconDataIn.length > 0){
            this.icon = BitmapFactory.decodeByteArray(iconDataIn, 0, iconDataIn.length);
        }
        
        this.services = new Vector <BBDServiceDetail> ();
        if(servicesIn != null){
        	for(int i = 0; i < servicesIn.length; i++){
        		BBDServiceDetail service = (BBDServiceDetail)servicesIn[i];
        		this.services.add(new BBDServiceDetail(service.getIdentifier(), service.getVersion(), service.getServiceType()));
        	}
        }
    }
    
    /**
     * @return The inter-applicaton communication address
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * @return The decoded icon, or null if no icon data was given
     */
    public Bitmap getIcon()
    {
        return icon;
    }

    /**
     * @return If this is true, and `iconData' is null, the app will fetch the icon itself if necessary
     */
    public boolean getIconPending()
    {
        return iconPending;
    }

    /**
     * @return The application identifier
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * @return A user friendly name for the application
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return Any servers being supplied by this application
     */
    public Vector<BBDAppServer> getServerCluster(){
    	// Returns the internal Vector itself; changes made by the caller alter this provider.
    	return serverCluster;
    }
    
    /**
     * @return BBDServiceDetail objects describing each service
     */
    public Vector<BBDServiceDetail> getServices() { 
        // Returns the internal Vector itself; changes made by the caller alter this provider.
        return services; 
    }
    
    /**
     * @return The application version string
     */
    public String getVersion(){ 
        return version; 
    }
}
