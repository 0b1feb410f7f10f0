/*
 * Shows a confirm dialog that offers to open the store page of a given app. The app type and the
 * message arrive as fragment arguments. onMAMCreate copies them into fields before
 * onMAMCreateDialog uses them, so the fragment must get its arguments before it is shown, as
 * DialogLauncher.showAppStoreDialog does.
 */
package com.garrobex.intune.bridge.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.R;
import com.microsoft.intune.mam.client.support.v4.app.MAMDialogFragment;

public class AppStoreDialogFragment extends MAMDialogFragment {
    public static final String APP_TYPE_KEY = "APP_TYPE";
    public static final String MESSAGE_KEY = "MESSAGE";
    private static final String TAG = AppStoreDialogFragment.class.getSimpleName();

    private AppType appType;
    private String message;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: " + savedInstanceState);
        Bundle args = this.getArguments();
        // getArguments must not return null here. The app type is read back as a Serializable,
        // which works because enum constants are serializable.
        appType = (AppType) args.getSerializable(APP_TYPE_KEY);
        message = args.getString(MESSAGE_KEY);
    }

    @Override
    public Dialog onMAMCreateDialog(Bundle savedInstanceState) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreateDialog: " + savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialogTheme);

        builder.setMessage(message)
                .setPositiveButton(R.string.play_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + appType.getPackageName()));
                        startActivity(intent);
                        // close the activity once the Play Store is opened
                        getActivity().finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
