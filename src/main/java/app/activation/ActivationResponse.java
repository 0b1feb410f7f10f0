/*
 * Turns a loosely typed key/value map from an activation exchange into a response object with
 * public fields. The private constructor walks every entry once and copies each recognised key
 * through ValueConverter into its matching field, so a value of the wrong type becomes null rather
 * than raising an error, and unrecognised keys are passed over. fromMap is the only way to build
 * one. Fields whose keys are absent keep their initial values.
 */
package app.activation;

import java.util.Map;

public class ActivationResponse
{
    public byte [] clientPublicKey = null;
    public String clientPublicHash = null;
    public byte [] serverCert = null;
    public byte [] securePackage = null;
    public Integer port = null;
    public Boolean enterpriseUserMatch = null;
    public Boolean strictEnterpriseUserMatch = null;
    public Boolean authEnterpriseUserMatch = null;
    public String enrolAddress = null;
    public Integer code = null;
    public String message = null;
    public boolean authError = false;
    public String requestId = null;
    public boolean isConnectionRequest = false;
    public boolean isAuthRequest = false;
    public String sendingNodeName = null;
    public String sequenceNumberHashKey = null;
    public int sequenceNumberKey = -1;
    /**
     * featureSet starts as an empty string, but a featureSet entry that is not a String overwrites
     * it with null.
     */
    public String featureSet = ""; 
    private ActivationResponse(Map<String, Object> arguments)
    {
    	String key;
    	Object value;
		// Each branch sets a distinct field, so the map's iteration order does not change the
		// result.
		for (Map.Entry<String, Object> entry : arguments.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			if ("code".equals(key)) { 
				code = ValueConverter.asInteger(value);
			} else if ("authError".equals(key)) { 
				authError = ValueConverter.asBoolean(value);
			} else if ("requestId".equals(key)) { 
				requestId = ValueConverter.asString(value);
			} else if ("message".equals(key)) {
				message = ValueConverter.asString(value);
			} else if ("clientPublic".equals(key)) {
				clientPublicKey = ValueConverter.asBytes(value);
			} else if ("clientPublicHash".equals(key)) {
				clientPublicHash = ValueConverter.asString(value);
			} else if ("securePackage".equals(key)) {
				securePackage = ValueConverter.asBytes(value);
			} else if ("serverCert".equals(key)) { 
				serverCert = ValueConverter.asBytes(value);
			} else if ("port".equals(key)) {
				port = ValueConverter.asInteger(value);
			} else if ("enterpriseUserMatch".equals(key)) { 
				enterpriseUserMatch = ValueConverter.asBoolean(value);
			} else if ("strictEnterpriseUserMatch".equals(key)) { 
				strictEnterpriseUserMatch = ValueConverter.asBoolean(value);
			} else if ("authEnterpriseUserMatch".equals(key)) { 
				authEnterpriseUserMatch = ValueConverter.asBoolean(value);
			} else if ("interd_subcontainer_policy".equals(key)) {
				ValueConverter.asString(value);
			} else if ("interd_sending_node".equals(key)) { 
				sendingNodeName = ValueConverter.asString(value);
			} else if ("sequenceNumberKey".equals(key)) {
				sequenceNumberKey = ValueConverter.asInteger(value);
			} else if ("sequenceNumberHashKey".equals(key)) {
				sequenceNumberHashKey = ValueConverter.asString(value);
			} else if ("featureSet".equals(key)) { 
				featureSet = ValueConverter.asString(value);
			}  else if ("enrolAddress".equals(key)) { 
				enrolAddress = ValueConverter.asString(value);
			} else {
				//continue for unknown values
			}
		}
    }

    public static ActivationResponse fromMap(Map<String, Object> arguments)
    {
        return new ActivationResponse(arguments);
    }
}
