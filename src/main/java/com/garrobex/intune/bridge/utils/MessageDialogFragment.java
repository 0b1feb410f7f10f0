/*
 * Shows a message dialog with a single OK button and can close its host activity afterwards. The
 * message resource id and the close flag are passed as arguments. onMAMCreate reads them into
 * fields, and onMAMCreateDialog uses them when it builds the dialog.
 */
package com.garrobex.intune.bridge.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.microsoft.intune.mam.client.support.v4.app.MAMDialogFragment;

public class MessageDialogFragment extends MAMDialogFragment {
    public static final String MESSAGE_ID_KEY = "MESSAGE_ID";
    public static final String CLOSE_WHEN_DONE_KEY = "CLOSE_WHEN_DONE";
    private static final String TAG = MessageDialogFragment.class.getSimpleName();

    private int messageId;
    private boolean closeWhenDone;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: " + savedInstanceState);
        Bundle args = this.getArguments();
        // A missing key falls back to the Bundle default, 0 for the id and false for the flag, so
        // without the flag the activity stays open.
        messageId = args.getInt(MESSAGE_ID_KEY);
        closeWhenDone = args.getBoolean(CLOSE_WHEN_DONE_KEY);
    }

    @Override
    public Dialog onMAMCreateDialog(Bundle savedInstanceState) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreateDialog: " + savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only a click on OK runs this. Dismissing the dialog any other way, such
                        // as with the back key, leaves the activity open even when the flag is
                        // set.
                        if (closeWhenDone) {
                            getActivity().finish();
                        }
                    }
                });

        return builder.create();
    }
}
