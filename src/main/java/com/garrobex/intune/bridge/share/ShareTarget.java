package com.garrobex.intune.bridge.share;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Objects;

/**
 * Some applications need extra handling for sharing documents.
 *
 * A {@link ShareTarget} offers a single point of control for each application.
 */
public abstract class ShareTarget {
    private final ResolveInfo resolveInfo;
    private final String mimeType;

    /**
     * Creates a share target for the given application.
     */
    public ShareTarget(final ResolveInfo resolveInfo, final String mimeType) {
        this.resolveInfo = resolveInfo;
        this.mimeType = mimeType;
    }

    /**
     * Adds data and data type to a given intent.
     */
    public void prepareIntent(final Intent intent, final Uri fileUri, final String mimeType) {
        // Branches on the value given to the constructor, not on the mimeType argument, which is
        // only what gets written to the intent. A null stored value throws NullPointerException
        // here.
        switch (getMimeType()) {
            case Intent.ACTION_SEND:
                intent.setType(mimeType);
                putStreamExtra(intent, fileUri);
                break;
            default:
                intent.setDataAndType(fileUri, mimeType);
                break;
        }
    }

    protected abstract void putStreamExtra(final Intent intent, final Uri fileUri);

    public String getMimeType() {
        return mimeType;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    /**
     * Equality and hashCode use only the package name, so two activities of one app count as one
     * target. Both need a non-null resolveInfo.activityInfo.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ShareTarget)) return false;
        final ShareTarget shareTarget = (ShareTarget) o;
        return Objects.equals(getResolveInfo().activityInfo.packageName, shareTarget.getResolveInfo().activityInfo.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getResolveInfo().activityInfo.packageName);
    }
}
