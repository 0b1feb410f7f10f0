/*
 * Adds no members to ApkSideloadPolicy; only provides this name here.
 */
package com.solmetro.gd.ndkproxy.util;

import com.garrobex.security.mtd.policy.ApkSideloadPolicy;

public class MenuConfig extends ApkSideloadPolicy {

}
