package com.solmetro.gd.ndkproxy.util;

import com.garrobex.security.mtd.policy.SnackBarPolicy;

/**
 * Adds nothing to SnackBarPolicy; only supplies this name here.
 */
public class SnackBarConfig extends SnackBarPolicy {
}
