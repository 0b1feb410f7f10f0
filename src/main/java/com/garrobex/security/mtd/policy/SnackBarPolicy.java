package com.garrobex.security.mtd.policy;

/**
 * Policy with a single on/off setting; MTDPolicy holds it, through SnackBarConfig, as the MiTM
 * detection policy.
 */
public class SnackBarPolicy
{
    /**
     * Stays disabled unless explicitly set to true.
     */
    public boolean  mEnabled = false;
}
