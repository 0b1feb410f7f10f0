package blackberry.intune.appkineticsbridgelibrary.icc;

import android.content.ComponentName;
import android.content.Intent;

import icc.IccIntents;
import icc.IccController;
import icc.IccManagerFactory;
import icc.IccManagerState;
import icc.MessageType;
import icc.ProtocolVersion;
import icc.RequestParams;
import icc.StateListener;

import java.util.EnumSet;

/**
 * This class is used to process incoming ICC messages
 */
public class GTIccStateManager implements StateListener {
	
	private static GTIccStateManager _instance;
	private static IccController control;

	private boolean m_IsProcessingICC_ConReq = false;

	private GTIccStateManager() {
		if ((control = IccManagerFactory.getInstance(null)) != null) {
			control.addStateListener(this);
		}
	}

	/**
	 * processIccIntent uses the static control field, which is assigned only in the constructor,
	 * so getInstance must run before any intent is processed.
	 */
	public static GTIccStateManager getInstance() {
		if (_instance == null) {
			_instance = new GTIccStateManager();
		}
		return _instance;
	}

	@Override
	public void onStateUpdate(IccManagerState state) {

	}
	
	/**
	 * Parses an incoming intent, forwards it to the ICC manager
	 * and returns its message type
	 * 
	 * @param intent the received ICC intent
	 * @return the message type, or null if the sender component is missing
	 */
	public static MessageType processIccIntent(Intent intent) {
		// Stays null for ICC versions not above V2 and is then passed as null to shouldForward.
		ComponentName senderComponent = null;

		final RequestParams iccEvent = IccIntents.parseReceivedIntent(intent,
				null);

		final ProtocolVersion iccVersion = IccIntents.getUriIccVersion(intent.getData());

		if (IccIntents.isAboveV2(iccVersion)) {
			senderComponent = IccIntents.getSenderComponent(intent);
			// Messages without a sender component are rejected
			if (senderComponent == null) {
				return null;
			}
		}

		final MessageType type = iccEvent.messageType;

		if (EnumSet.of(MessageType.CON_RESP, MessageType.ACT_RESP, MessageType.CSR_RESP).contains(type)) {
			control.shouldForward(intent, false, senderComponent);
		} else {
			control.shouldForward(intent, false, senderComponent);
		}
		return type;
	}
}
