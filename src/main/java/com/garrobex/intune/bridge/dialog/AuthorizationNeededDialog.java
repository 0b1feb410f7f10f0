/*
 * Builds an alert dialog with a title, a message and one OK button that calls
 * BridgeUtils.restartApp with the current activity and true. onCreateDialog needs an attached
 * activity and throws IllegalStateException when there is none. onDestroyView empties the view
 * cache after the base class has torn down the view.
 */
package com.garrobex.intune.bridge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.utils.BridgeUtils;

import java.util.HashMap;

public final class AuthorizationNeededDialog extends DialogFragment {

    private HashMap viewCache;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.intune_authorization_needed_title);

            builder
                    .setMessage(R.string.intune_authorization_needed_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // The activity is read again at click time instead of using the one
                            // captured when the dialog was built.
                            BridgeUtils.restartApp(getActivity(), true);
                        }
                    });
            AlertDialog dialog = builder.create();
            if (dialog != null) {
                return dialog;
            }
        }
        // Reached when the fragment has no activity or when the builder returns null.
        throw (new IllegalStateException("Activity cannot be null"));
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the base class has torn down the view.
        clearViewCache();
    }
}
