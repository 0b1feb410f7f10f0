/*
 * Runnable that calls GTInit.initialize; IccServiceStarter queues it first so initialization runs
 * on the service thread.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.GTInit;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class InitTask implements Runnable {

    @Override
    public void run() {
        GTLog.DBGPRINTF(16, "GTInitTask", "run() IN\n");
        GTInit.initialize();
        GTLog.DBGPRINTF(16, "GTInitTask", "run() OUT\n");
    }
}
