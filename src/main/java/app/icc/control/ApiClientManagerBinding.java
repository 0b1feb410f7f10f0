/*
 * Declares a binding class whose single attach method takes an IccManager.
 */
package app.icc.control;

import com.solmetro.gt.ndkproxy.icc.IccManager;

public final class ApiClientManagerBinding {
    public void attach(IccManager iccManager) {
        throw null;
    }
}
