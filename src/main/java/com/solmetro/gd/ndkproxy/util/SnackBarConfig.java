package com.solmetro.gd.ndkproxy.util;

import com.garrobex.security.mtd.policy.SafeWiFiPolicy;

/**
 * Adds nothing to SafeWiFiPolicy; only supplies this name here.
 */
public class SnackBarConfig extends SafeWiFiPolicy {
}
