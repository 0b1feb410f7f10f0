package com.microsoft.intune.mam.policy;

/** Stand-in for the Intune MAM SDK's save locations. */
public enum SaveLocation {
    ONEDRIVE_FOR_BUSINESS, SHAREPOINT, BOX, DROPBOX, GOOGLE_DRIVE, LOCAL, OTHER
}
