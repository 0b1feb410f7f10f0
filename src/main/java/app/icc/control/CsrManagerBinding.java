/*
 * Package-private binding class with an attach method taking an IccManager.
 */
package app.icc.control;

import com.solmetro.gt.ndkproxy.icc.IccManager;

final class CsrManagerBinding {
    public void attach(IccManager iccManager) {
        throw null;
    }
}
