package com.solmetro.gt.wearsupport;

import app.zenbedex.AdaptorListener;
import app.zenbedex.ConnectionHandle;
import app.zenbedex.ZenbeDexAdaptor;

/**
 * Stand-in for the wear support library's adaptor, which WearableAdaptor loads by reflection. The
 * library and the wearable device it talks to are not rebuilt: this adaptor links, and no wearable
 * is ever reachable, so its status is never 1 (connected) and it hands out no connection.
 */
public class GTWearZenbeDexControl extends ZenbeDexAdaptor {

    /** The status of a wearable that can't be reached, as the side channel reports a missing target. */
    static final int STATUS_NOT_REACHABLE = 2;

    public static ZenbeDexAdaptor createInstance() {
        return new GTWearZenbeDexControl();
    }

    @Override
    public ConnectionHandle getConnection() {
        return null;
    }

    @Override
    public int getStatus() {
        return STATUS_NOT_REACHABLE;
    }

    /** No wearable ever sends, so the listener is never called. */
    @Override
    public void setListener(AdaptorListener listener) {
    }

    /** Looks for a wearable node; there is none. */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
