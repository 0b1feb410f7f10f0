package com.garrobex.intune.bridge.share;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * Share target for the Yammer app.
 */
public class YammerShareTarget extends ShareTarget {

    public YammerShareTarget(final ResolveInfo resolveInfo, final String action) {
        super(resolveInfo, action);
    }

    /**
     * Called by prepareIntent only when the stored action is Intent.ACTION_SEND; sets the file
     * URI as EXTRA_STREAM.
     */
    @Override
    public void putStreamExtra(final Intent intent, final Uri fileUri) {
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
    }
}
