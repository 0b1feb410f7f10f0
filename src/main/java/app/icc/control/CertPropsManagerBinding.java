/*
 * Package-private binding class; its attach method receives an IccManager.
 */
package app.icc.control;

import com.solmetro.gt.ndkproxy.icc.IccManager;

final class CertPropsManagerBinding {
    public void attach(IccManager iccManager) {
        throw null;
    }
}
