package com.garrobex.security.mtd.policy;

/**
 * Policy related to APK side load
 */
public class ApkSideloadPolicy
{
    /**
     * Sideloading stays disabled unless explicitly set to true.
     */
    public boolean mSideloadEnabled = false;
}
