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
    private final String action;

    /**
     * Creates a share target for the given application.
     */
    public ShareTarget(final ResolveInfo resolveInfo, final String action) {
        this.resolveInfo = resolveInfo;
        this.action = action;
    }

    /**
     * Adds data and data type to a given intent.
     */
    public void prepareIntent(final Intent intent, final Uri fileUri, final String mimeType) {
        // Branches on the action given to the constructor; the mimeType argument is only what gets
        // written to the intent. A null stored action throws NullPointerException here.
        switch (getAction()) {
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

    public String getAction() {
        return action;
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
