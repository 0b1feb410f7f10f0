package com.microsoft.intune.mam.client.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Stand-in for the Intune MAM SDK's support DialogFragment base: onCreate and onCreateDialog run their onMAM* methods. */
public class MAMDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onMAMCreateDialog(savedInstanceState);
    }

    public Dialog onMAMCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
