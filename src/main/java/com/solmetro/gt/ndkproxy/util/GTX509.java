/*
 * Lazily created singleton; its constructor is private, so getInstance is the only way to get one.
 */
package com.solmetro.gt.ndkproxy.util;

/** X.509 helper for the I/CC certificates; only its single instance is asked for. */
public final class GTX509 {

    private static GTX509 instance;

    private GTX509() {
    }

    public static synchronized GTX509 getInstance() {
        // Created under the class lock, so concurrent first calls still share one instance.
        if (instance == null) {
            instance = new GTX509();
        }
        return instance;
    }
}
