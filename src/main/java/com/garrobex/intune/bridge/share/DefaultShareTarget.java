/*
 * Share target for every package that ShareTargetFactory does not special-case;
 * ShareTarget.prepareIntent calls putStreamExtra only for ACTION_SEND, and it attaches the file
 * URI as EXTRA_STREAM.
 */
package com.garrobex.intune.bridge.share;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * The default implementation of a ShareTarget.
 */
public class DefaultShareTarget extends ShareTarget
{

    public DefaultShareTarget(final ResolveInfo resolveInfo, final String action)
    {
        super(resolveInfo, action);
    }

    @Override
    protected void putStreamExtra(final Intent intent, final Uri fileUri)
    {
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
    }
}
