package icc;

import android.app.PendingIntent;

/**
 * Request handle; the constructor keeps none of its arguments.
 */
public class SideChannelRequest {
	/**
	 * The arguments are dropped, so no request data can be read back from this object.
	 */
	public SideChannelRequest(ProtocolVersion protocolVersion, final PendingIntent intent, final String id) {
	}
}
