/*
 * Declares a binding class with an attach method taking an IccManager.
 */
package app.icc.control;

import com.solmetro.gt.ndkproxy.icc.IccManager;

public class ComplianceManagerBinding {
    public void attach(IccManager iccManager) {
        throw null;
    }
}
