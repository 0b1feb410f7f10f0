/*
 * onServiceReady hands the created manager here when no binding is set.
 */
package app.icc.control;

import com.solmetro.gt.ndkproxy.icc.IccManager;

public final class IccReadyHandler  {
	
	public void onReady(IccManager manager) {
		throw null;
	} 
}
