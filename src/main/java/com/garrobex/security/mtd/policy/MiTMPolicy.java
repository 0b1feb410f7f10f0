package com.garrobex.security.mtd.policy;

/**
 * Policy related to detection of Man in the middle attacks
 */
public class MiTMPolicy
{
    /**
     * Detection stays disabled unless explicitly set to true.
     */
    public boolean  mEnabled = false;
}
