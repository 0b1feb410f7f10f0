/*
 * Plain mutable holder of APK scanning switches and four list fields. The lists are raw ArrayList,
 * so they can store entries of any type, and MTDPolicy keeps only String entries when reading
 * them.
 */
package com.garrobex.security.mtd.policy;

import java.util.ArrayList;

/**
 * Policy related to APK vetting
 */
public class ApkPolicy
{
    public boolean mEnabled = false;
    public boolean mSystemAppsScanEnabled = false;
    public boolean mApkWhiteListPriority = false;
    public boolean mApkBlackListPriority = false;
    public ArrayList mAppsWhiteList = new ArrayList<String>();
    public ArrayList mCertWhiteList = new ArrayList<String>();
    public ArrayList mAppsBlackList = new ArrayList<String>();
    public ArrayList mCertBlackList = new ArrayList<String>();
}
