/*
 * Eight aliases, each holding the R.id value of the same name, so code can refer to them through
 * ViewIds instead of R.id.
 */
package com.garrobex.intune.bridge;

/**
 * View ids looked up by name in the views that once used synthetic view properties; each one is
 * the R.id of the same name.
 */
public final class ViewIds {
    public static final int toolbar = R.id.toolbar;
    public static final int primaryUser = R.id.primaryUser;
    public static final int logoutButton = R.id.logoutButton;
    public static final int icon = R.id.icon;
    public static final int title = R.id.title;
    public static final int subtitle = R.id.subtitle;
    public static final int logo = R.id.logo;
    public static final int tutorials_list = R.id.tutorials_list;

    /**
     * Constants only; no instances.
     */
    private ViewIds() {
    }
}
