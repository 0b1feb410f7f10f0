/*
 * Mutable holder of detection settings. It has an enable flag, an int action code and string lists
 * for allowed, blocked and enabled apps and for infrastructure URLs. It also has flags for
 * on-device, off-device and remote detection, all starting at false, 0 or empty.
 */
package com.garrobex.security.mtd.policy;

import java.util.ArrayList;

/**
 * Policy related to detection
 */
public class DetectionPolicy
{
    public boolean     mEnabled = false;
    public int         mAction = 0;
    public ArrayList<String> mWhiteList = new ArrayList<String>();
    public ArrayList<String> mBlackList = new ArrayList<String>();
    public ArrayList<String> mEnabledApps = new ArrayList<String>();

    public ArrayList<String> mBBInfraWhitelistUrls = new ArrayList<String>();
    public boolean mOffdeviceActionOverride = false;
    public boolean mOffdeviceDetection = false;
    public boolean mOndeviceActionOverride = false;
    public boolean mOndeviceDetection = false;
    public boolean mRemoteDetectionHash = false;     // remote detection  (hash)
    public boolean mRemoteDetectionPlain = false;    // remote detection (plain text)
}
