/*
 * Passes session calls straight through to the two managers given at construction, adding no state
 * or checks of its own. Commands go only to the IccManager, while a client listener is registered
 * with both managers so that either one can deliver to it.
 */
package app.icc.control;

import android.os.Bundle;

import com.solmetro.gt.ndkproxy.icc.IccManager;

import app.zenbedex.ZenbeDexManager;
import icc.GeneralIccException;
import icc.IccConnection;
import icc.IccException;
import icc.IccController;
import icc.ReceiveListener;

/**
 * Implementation of ICC Session API
 *
 */
public final class IccClientDelegate implements IccConnection {
	private IccManager iccManager ;
	private ZenbeDexManager zenbeDexManager ;

	public IccClientDelegate(IccManager iccMan,ZenbeDexManager zenbeDexMan) {
		iccManager = iccMan ;
		zenbeDexManager = zenbeDexMan ;
	}
	
	@Override
	public void bringToFront(String provider) throws IccException {
		// Goes through the IccManager singleton rather than the held field.
		IccManager.getInstance().bringToFront(provider);
	}

	@Override
	public String sendCommand(String application,String serviceId, String version, String method, Bundle payload,
			final String[] attachments, final IccController.ForegroundPreference preference) throws IccException {
		return iccManager.sendTo(application,serviceId,version,method,payload,attachments,preference) ;
	}

	@Override
	public void setClientListener(final ReceiveListener listener) throws GeneralIccException {
		iccManager.setServiceClientListener(listener) ;
		// Runs only if the IccManager registration above did not throw.
		zenbeDexManager.setServiceClientListener(listener) ;
	}
}
