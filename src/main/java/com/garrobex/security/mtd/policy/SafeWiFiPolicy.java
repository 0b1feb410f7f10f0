package com.garrobex.security.mtd.policy;

/**
 * Policy related to safe Wi-Fi
 */
public class SafeWiFiPolicy
{
    /**
     * Stays disabled unless explicitly set to true.
     */
    public boolean  mEnabled = false;
}
