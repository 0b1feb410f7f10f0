package icc;

import android.app.PendingIntent;

/**
 * A bring-to-front request from a peer: the PendingIntent it sent (which starts this app's
 * IccActivity) and the extra key under which a component to bring to front can be filled in.
 */
public class SideChannelRequest {
	private final PendingIntent intent;
	private final String id;

	public SideChannelRequest(ProtocolVersion protocolVersion, final PendingIntent intent, final String id) {
		this.intent = intent;
		this.id = id;
	}

	public PendingIntent getPendingIntent() {
		return intent;
	}

	public String getId() {
		return id;
	}
}
