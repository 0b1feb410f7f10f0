package com.garrobex.intune.bridge.utils;

import com.garrobex.intune.bridge.R;

/** Definition of GD service android actions */
public enum GdServiceAction {
    /**
     * The arguments are package name, service name, version, then label. So getPackageName()
     * returns "com.solmetro.gdservice.transfer-file" and getServiceName() returns "transferFile".
     */
    TRANSFER_FILE("com.solmetro.gdservice.transfer-file", "transferFile", "1.0.0.0", R.string.copy),
    SAVE_EDITED_FILE("com.solmetro.gdservice.save-edited-file", "saveEdit", "1.0.0.0", R.string.edit),
    SAVE_FILES("com.solmetro.gdservice.save-files", "saveFiles", "1.0.0.0", R.string.save),
    SEND_EMAIL("com.solmetro.gfeservice.send-email", "sendEmail", "1.0.0.0", R.string.send_email);

    private final String serviceName;
    private final String packageName;
    private final String version;

    GdServiceAction(String packageName, String serviceName, String version, int labelRes) {
        this.packageName = packageName;
        this.serviceName = serviceName;
        this.version = version;
    }

    public final String getServiceName() {
        return serviceName;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getVersion() {
        return version;
    }
}
