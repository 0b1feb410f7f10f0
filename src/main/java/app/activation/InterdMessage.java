/*
 * Reads a message's key/value map into public fields, using instanceof checks rather than
 * ValueConverter, so a value is taken only when it already has the exact expected type. A value of
 * any other type, or a missing key, leaves the field's initial value in place: null for the
 * strings, 0 for activationMessageId and -1 for error. Unknown keys are ignored, and fromMap is
 * the only way to construct one.
 */
package app.activation;

import java.util.Map;

public class InterdMessage
{
    public String serverPublicKey = null;
    public int activationMessageId = 0;
    public String sendingNode = null;
    public String sendingNodeName = null;
    public String commitment = null;
    public String nonce = null;
    public String dhCommitment = null;
    public String gdAppId = null;    
    public String gdAppVersion = null;
    /**
     * -1 is kept whenever no Integer interd_error entry arrives; a Long 3, for example, leaves it
     * at -1 because only Integer passes the check.
     */
    public int error = -1;
    private InterdMessage(Map<String, Object> arguments)
    {
    	String key;
    	Object value;
        for (Map.Entry<String, Object> entry : arguments.entrySet()) {
        	key = entry.getKey();
        	value = entry.getValue();
	    	if ("serverPublic".equals(key)) {
	    		if (value instanceof String) {
	    			serverPublicKey = (String)value;
	    		}
	    	} else if ("interd_activation_messID".equals(key)) {
	    		if (value instanceof Integer) {  
	    			activationMessageId = (Integer)value;
	    		}
	    	} else if ("interd_sending_node".equals(key)) {
	    		if (value instanceof String) {
	    			sendingNode = (String)value;
	    		}
	    	} else if ("interd_sending_node_name".equals(key)) { 
	    		if (value instanceof String) {
	    			sendingNodeName = (String)value;
	    		}
	    	} else if ("interd_commitment".equals(key)) {
	    		if (value instanceof String) {
	    			commitment = (String)value;
	    		}
	    	} else if ("interd_nonce".equals(key)) {
	    		if (value instanceof String) { 
	    			nonce = (String)value; 
	    		}
	    	} else if ("interd_dh_commitment".equals(key)) {
	    		if (value instanceof String) {
	    			dhCommitment = (String)value;
	    		}
	    	} else if ("interd_gdappid".equals(key)) {
	    		if (value instanceof String) {
	    			gdAppId = (String)value;
	    		}
	    	} else if ("interd_gdappversion".equals(key)) {
	    		if (value instanceof String) {
	    			gdAppVersion = (String)value;
	    		}
	    	} else if ("interd_error".equals(key)) {
	    		if (value instanceof Integer) {
	    			error = (Integer)value;
	    		}
	    	} 
        }
    }

    public static InterdMessage fromMap(Map<String, Object> arguments)
    {
        return new InterdMessage(arguments);
    }
}
