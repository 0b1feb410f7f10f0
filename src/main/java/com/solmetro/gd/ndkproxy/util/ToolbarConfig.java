/*
 * Adds no members to ApkPolicy; only provides this name here.
 */
package com.solmetro.gd.ndkproxy.util;

import com.garrobex.security.mtd.policy.ApkPolicy;

public class ToolbarConfig extends ApkPolicy{

}
