/*
 * A Handler bound to the given looper; initialising the class hands the shared native lock to
 * GTInit.
 */
package com.solmetro.gd.ndkproxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solmetro.gt.ndkproxy.GTInit;

/**
 * Handler on the thread that native calls run on. Native calls are serialized on one lock object,
 * known as nativeLock and nativeLockApi here and as GTInit.nativeLock.
 */
public class NativeExecutionHandler extends Handler {

    public static final Object nativeLock = new Object();
    /**
     * The same object as nativeLock, so synchronizing on either one excludes the other.
     */
    public static final Object nativeLockApi = nativeLock;

    static {
        GTInit.setNativeLock(nativeLock);
    }

    public NativeExecutionHandler(Context context, Looper looper) {
        super(looper);
    }
}
