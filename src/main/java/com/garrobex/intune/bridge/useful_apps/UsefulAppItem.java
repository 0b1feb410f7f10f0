package com.garrobex.intune.bridge.useful_apps;

import com.garrobex.intune.bridge.utils.AppType;

/**
 * Holds a useful app and whether it is installed.
 */
public class UsefulAppItem {
    /**
     * Install state as it was when the item was built; it is not updated later.
     */
    public final AppType app;
    public final boolean installed;

    public UsefulAppItem(final AppType app, boolean installed) {
        this.app = app;
        this.installed = installed;
    }
}
