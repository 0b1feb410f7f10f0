/*
 * Forwards app background and foreground transitions to native code through nBG and nFG, first
 * setting a GTUtils flag when a test context exists so tests can observe the transition.
 */
package com.solmetro.gt.ndkproxy.util.impl;

import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.ndkproxy.util.GTUtils;

public class ForegroundBackgroundStateListenerImpl {
	
	static final String TAG = ForegroundBackgroundStateListenerImpl.class.getName();

    public void onEnteringBackground() {
    	GTLog.DBGPRINTF(16, TAG, "onEnteringBackground() invoked\n" );

        // The test flag is set before the native call, so it is already visible when native code
        // runs.
        if( GTUtils.hasTestContext() ) {
            GTUtils.setBGFlag(true);
        }

		nBG();
    }

    public void onEnteringForeground() {
        GTLog.DBGPRINTF(16, TAG, "onEnteringForeground() invoked\n" );

        if( GTUtils.hasTestContext() ) {
            GTUtils.setFGFlag(true);
        }

        nFG();

    }

	public native void nBG();
	public native void nFG();
}
