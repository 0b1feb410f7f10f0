/*
 * Starts network state monitoring by creating the implementation's single instance.
 */
package com.solmetro.gt.ndkproxy.util;

import com.solmetro.gt.ndkproxy.util.impl.GTNetworkStateMonitorImpl;

/**
 * Starts network state monitoring.
 */
public final class GTNetworkStateMonitor
{
    public static void initialize(){
        GTNetworkStateMonitorImpl.createInstance();
    }

}
