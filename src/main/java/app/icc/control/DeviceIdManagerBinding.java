/*
 * Public final binding class; its attach method takes an IccManager.
 */
package app.icc.control;

import com.solmetro.gt.ndkproxy.icc.IccManager;

public final class DeviceIdManagerBinding {
    public void attach(IccManager iccManager) {
        throw null;
    }
}
