/*
 * onServiceReady hands the created manager here when no earlier branch applies.
 */
package app.icc.control;

import com.solmetro.gt.ndkproxy.icc.IccManager;

public final class IccReadyCallback {
	
	public void onReady(IccManager manager) {
		throw null;
	} 
}
