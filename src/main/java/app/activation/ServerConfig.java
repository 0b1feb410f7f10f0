/*
 * Converts a server configuration map into public fields by matching each known key and converting
 * its value with ValueConverter, so a value of the wrong type yields null. Unrecognised keys are
 * ignored, and absent keys leave fields at their initial values. fromMap is the only way to
 * construct one.
 */
package app.activation;

import java.util.Map;

public class ServerConfig
{
    public byte []  serverPublicKey = null;
    public String serverPublicHash = null;
    public byte []  clientCert = null;
    public Boolean authorize = null;
    public Boolean connect = null;
    public Integer enterpriseUserNumber = null;
    public Integer migratedFrom = null;
    public String requestId = null;
    public String sendingNode = null;
    public String sequenceNumberHashKey = null;
    /**
     * -1 means no sequence number arrived; it changes only when sequenceNumberKey holds an
     * Integer.
     */
    public int sequenceNumberKey = -1;
    public String clientLibraryKey = null;
    public String clientLibraryHashKey = null;
    private ServerConfig(Map<String, Object> arguments)
    {
		String key;
		Object value;
		for (Map.Entry<String, Object> entry : arguments.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			// The wire key serverPublic is read here as bytes into serverPublicKey, while
			// InterdMessage reads the same key as a String.
			if ("serverPublic".equals(key)) {
				serverPublicKey = ValueConverter.asBytes(value);
			} else if ("serverPublicHash".equals(key)) {
				serverPublicHash = ValueConverter.asString(value);
			} else if ("clientCert".equals(key)) {
				clientCert = ValueConverter.asBytes(value);
			} else if ("authorize".equals(key)) {
				authorize = ValueConverter.asBoolean(value);
			} else if ("connect".equals(key)) {
				connect = ValueConverter.asBoolean(value); 
			} else if ("enterpriseUserNumber".equals(key)) { 
				enterpriseUserNumber = ValueConverter.asInteger(value); 
			} else if ("migratedFrom".equals(key)) {
				migratedFrom = ValueConverter.asInteger(value);
			} else if ("requestId".equals(key)) { 
				requestId = ValueConverter.asString(value);
			} else if ("interd_gdappid".equals(key)) { 
				ValueConverter.asString(value); 
			} else if ("interd_gdappversion".equals(key)) { 
				ValueConverter.asString(value);
			} else if ("interd_sending_node".equals(key)) { 
				sendingNode = ValueConverter.asString(value);
			} else if ("sequenceNumberKey".equals(key)) {
				// The null check keeps the -1 default when no usable Integer is present. Assigning
				// a null Integer directly to the int field would throw NullPointerException on
				// unboxing.
				Integer sequenceNumber = ValueConverter.asInteger(value);
				if (sequenceNumber != null) {
					sequenceNumberKey = sequenceNumber;
				}
			} else if ("sequenceNumberHashKey".equals(key)) {
				sequenceNumberHashKey = ValueConverter.asString(value);
			} else if ("clientLibraryKey".equals(key)) { 
				clientLibraryKey = ValueConverter.asString(value);
			} else if ("clientLibraryHashKey".equals(key)) {
				clientLibraryHashKey = ValueConverter.asString(value);
			} else {
				//continue for unknown values
			}
		} 
    } //ServerConfig()

    public static ServerConfig fromMap(Map<String, Object> arguments)
    {
        return new ServerConfig(arguments);
    }
}
