/*
 * Builds an explicit intent that hands a file to the activity resolved in a ShareTarget. The file
 * is exposed as a FileProvider content URI under the authority
 * com.garrobex.intune.bridge.provider, with read and write grants. ShareTarget.prepareIntent then
 * attaches the URI and MIME type.
 */
package com.garrobex.intune.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.garrobex.intune.bridge.share.ShareTarget;
import com.garrobex.intune.bridge.utils.BridgeUtils;

import java.io.File;

public class ShareIntentFactory {
    public static Intent createFileIntent(ShareTarget shareTarget, Context context, File file) {
        ActivityInfo activityInfo = shareTarget.getResolveInfo().activityInfo;
        String mimeType = BridgeUtils.getMimeType(file);
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        Uri fileUri = FileProvider.getUriForFile(context, "com.garrobex.intune.bridge.provider", file);
        Intent intent = new Intent();
        // An explicit component means only the resolved activity receives the intent.
        intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        intent.setAction(shareTarget.getAction());
        // NEW_TASK allows starting from a non-activity context, and the grant flags give the
        // receiver temporary access to the URI. setFlags replaces earlier flags, and prepareIntent
        // runs afterwards.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareTarget.prepareIntent(intent, fileUri, mimeType);
        return intent;
    }
}
