/*
 * Adds no members to DetectionPolicy; only provides this name here.
 */
package com.solmetro.gd.ndkproxy.util;

import com.garrobex.security.mtd.policy.DetectionPolicy;

public class ViewConfig extends DetectionPolicy {
}
