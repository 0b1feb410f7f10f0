/*
 * Lists the apps that the bridge can send users to, each tied to a package name, a label string
 * resource and an icon resource. DialogLauncher formats dialog text with the label, and
 * AppStoreDialogFragment links to the store by package name.
 */
package com.garrobex.intune.bridge.utils;

import com.garrobex.intune.bridge.R;

public enum AppType {
    WORK("com.solmetro.gcs", R.string.blackberry_work, R.drawable.ic_blackberry_work),
    /**
     * Uses the same label as WORK and differs only in package name and icon.
     */
    WORK_ENT("com.solmetro.gcs.g3.enterprise", R.string.blackberry_work, R.drawable.ic_blackberry_work_internal),
    COMPANY_PORTAL("com.microsoft.windowsintune.companyportal", R.string.intune_company_portal, R.drawable.ic_company_portal),
    WORD("com.microsoft.office.word", R.string.microsoft_word, R.drawable.ic_microsoft_word),
    EXCEL("com.microsoft.office.excel", R.string.microsoft_excel, R.drawable.ic_microsoft_excel),
    POWERPOINT("com.microsoft.office.powerpoint", R.string.microsoft_powerpoint, R.drawable.ic_microsoft_powerpoint);

    private final String packageName;
    private final int labelRes;
    private final int iconRes;

    AppType(String packageName, int labelRes, int iconRes) {
        this.packageName = packageName;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getLabelRes() {
        return labelRes;
    }

}
