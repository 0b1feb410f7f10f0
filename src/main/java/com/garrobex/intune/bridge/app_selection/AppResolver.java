/*
 * Finds installed activities that can edit, view or receive a given MIME type, keeping only those
 * whose package appears in the intune_application_package_names array resource. Each match becomes
 * a ShareTarget that carries the action it answered. Results are gathered in a HashSet, so the
 * returned list has no fixed order.
 */
package com.garrobex.intune.bridge.app_selection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.share.ShareTarget;
import com.garrobex.intune.bridge.share.ShareTargetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for finding applications supporting file types.
 */
public class AppResolver {

    private static final String[] ACTIONS = {Intent.ACTION_EDIT, Intent.ACTION_VIEW,
            Intent.ACTION_SEND};

    private List<String> packageNames;

    private boolean isSupported(Context context, Set<ShareTarget> shareTargets, ResolveInfo
            resolveInfo) {
        return packageNames.contains(resolveInfo.activityInfo.packageName);
    }

    public List<ShareTarget> resolve(Context context, String mimeType) {
        // Reloaded on every call, so the allow-list always reflects the current resources;
        // isSupported reads this field, so it works only after resolve has set it.
        packageNames = Arrays.asList(context.getResources().getStringArray(R.array
                .intune_application_package_names));
        PackageManager packageManager = context.getPackageManager();
        Set<ShareTarget> appSet = new HashSet<>();
        // An app that answers several actions yields one target per action, unless ShareTarget's
        // equals and hashCode treat those targets as equal and the set merges them.
        for (String action : ACTIONS) {
            Intent intent = new Intent(action);
            intent.setType(mimeType);
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (isSupported(context, appSet, resolveInfo))
                    appSet.add(ShareTargetFactory.create(resolveInfo, action));
            }
        }

        return new ArrayList<>(appSet);
    }
}
