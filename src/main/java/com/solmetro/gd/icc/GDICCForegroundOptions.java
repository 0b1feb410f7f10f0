/*
 * App-facing foreground choices, converted by name to the ICC preference.
 */
package com.solmetro.gd.icc;

import icc.IccController;

/**
 * Which app should be in the foreground while a request is handled. Each option maps by name to
 * the ICC foreground preference.
 */
public enum GDICCForegroundOptions {
    PreferMeInForeground,
    PreferPeerInForeground,
    NoForegroundPreference;

    public IccController.ForegroundPreference toForegroundPreference() {
        // valueOf needs a ForegroundPreference constant with the same name, or it throws
        // IllegalArgumentException; renaming a constant on either side breaks the mapping.
        return IccController.ForegroundPreference.valueOf(name());
    }
}
