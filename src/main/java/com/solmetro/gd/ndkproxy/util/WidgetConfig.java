/*
 * Adds no members to DataCollectionPolicy; only provides this name here.
 */
package com.solmetro.gd.ndkproxy.util;

import com.garrobex.security.mtd.policy.DataCollectionPolicy;

public class WidgetConfig extends DataCollectionPolicy {
}
