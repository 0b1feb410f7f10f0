package com.solmetro.gd.icc;

import icc.IccManager2;

/**
 * Which app should be in the foreground while a request is handled. Each option maps by name to
 * the ICC foreground preference.
 */
public enum GDICCForegroundOptions {
    PreferMeInForeground,
    PreferPeerInForeground,
    NoForegroundPreference;

    public IccManager2.ForegroundPreference toForegroundPreference() {
        return IccManager2.ForegroundPreference.valueOf(name());
    }
}
