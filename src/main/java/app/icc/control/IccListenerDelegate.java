/*
 * Forwards service-side calls to the managers given at construction: replies go only through the
 * IccManager, and a service listener is registered with both managers. getCallbacks builds it only
 * after both managers exist.
 */
package app.icc.control;

import android.os.Bundle;

import com.solmetro.gt.ndkproxy.icc.IccManager;

import app.zenbedex.ZenbeDexManager;
import icc.GeneralIccException;
import icc.IccException;
import icc.IccController;
import icc.ReceiveCallbacks;
import icc.SessionCallbacks;

/**
 * Implementation of ICC Services API
 *
 */
public final class IccListenerDelegate implements SessionCallbacks {
	private IccManager iccManager ;
	private ZenbeDexManager zenbeDexManager ;

	public IccListenerDelegate(IccManager iccMan,ZenbeDexManager zenbeDexMan) {
		iccManager = iccMan ;
		zenbeDexManager = zenbeDexMan ;
	}

	@Override
	public void bringToFront(String provider) throws IccException {
		// Goes through the IccManager singleton, not the held field.
		IccManager.getInstance().bringToFront(provider);
	}

	@Override
	public void setListener(ReceiveCallbacks listener) throws GeneralIccException {
		iccManager.setServiceListener(listener) ;
		// Not reached if the IccManager registration above throws.
		zenbeDexManager.setServiceListener(listener) ;
	}

	@Override
	public void sendMessage(String application, Bundle response, IccController.ForegroundPreference foregroundPreference,
			String[] attachments, String requestId) throws IccException {
		iccManager.replyTo(application,response,foregroundPreference,attachments,requestId) ;
	}
}
