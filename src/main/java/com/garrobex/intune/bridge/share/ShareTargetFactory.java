package com.garrobex.intune.bridge.share;

import android.content.pm.ResolveInfo;

/**
 * Creates ShareTargets for a given applications.
 *
 * Some applications require special handling.
 */
public class ShareTargetFactory {
    public static ShareTarget create(final ResolveInfo resolveInfo, final String action) {
        // The package name match ignores case; every other package gets the default target.
        if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.yammer.v1")) {
            return new YammerShareTarget(resolveInfo, action);
        } else {

            return new DefaultShareTarget(resolveInfo, action);
        }
    }
}
