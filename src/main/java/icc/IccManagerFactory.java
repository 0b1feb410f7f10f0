/*
 * Hands out one shared IccControllerImpl: the first non-null callback creates it, and callbacks
 * given after that are ignored.
 */
package icc;

import app.icc.control.IccControllerImpl;

public final class IccManagerFactory
{
    private static IccControllerImpl instance;
    
    /**
     * A null callback only reads the current instance, so it returns null until a non-null call
     * has built one.
     */
    public static synchronized IccController getInstance(final ForegroundCallback foregroundCallback) {
        final IccControllerImpl iccControllerImpl;
        if (foregroundCallback == null) {
            iccControllerImpl = IccManagerFactory.instance;
        }
        else {
            if (IccManagerFactory.instance == null) {
                IccManagerFactory.instance = new IccControllerImpl(foregroundCallback);
            }
            iccControllerImpl = IccManagerFactory.instance;
        }
        return iccControllerImpl;
    }
}
