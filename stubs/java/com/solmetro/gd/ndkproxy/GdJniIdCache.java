package com.solmetro.gd.ndkproxy;

/**
 * Stand-in for the native container library's JNI id cache (not served). The stand-in native
 * libraries look up no cached ids, so initialising it does nothing.
 */
public final class GdJniIdCache {

    private GdJniIdCache() {
    }

    public static void initialize() {
    }
}
