/*
 * A static entry point that forwards the service listener to the GDServiceImpl singleton.
 */
package com.solmetro.gd.icc;

import com.solmetro.gd.icc.impl.GDServiceImpl;

/**
 * Provider side of the service API: the listener that gets the requests of other apps.
 */
public final class GDService {

    private GDService() {
    }

    /**
     * May be called before ICC is up; the listener is then used once it is.
     */
    public static void setServiceListener(GDServiceListener listener) throws GDServiceException {
        // GDServiceImpl stores the listener and hands it to the provider once the provider is set,
        // whichever comes first.
        GDServiceImpl.getInstance().setServiceListener(listener);
    }
}
