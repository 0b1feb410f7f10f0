/*
 * Shared, stateless click handler that only dismisses the dialog that invoked it, so one instance
 * serves every dialog.
 */
package com.garrobex.intune.bridge;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
