/*
 * Adds no members to MiTMPolicy; only provides this name here.
 */
package com.solmetro.gd.ndkproxy.util;

import com.garrobex.security.mtd.policy.MiTMPolicy;

public class ToastConfig extends MiTMPolicy {

}
