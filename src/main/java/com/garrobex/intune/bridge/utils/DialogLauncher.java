/*
 * Creates the dialog fragments and packs their inputs into an argument bundle, under the keys each
 * fragment reads back in onMAMCreate. It then shows them through the activity's support fragment
 * manager, tagged with the fragment's simple class name.
 */
package com.garrobex.intune.bridge.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class DialogLauncher {
    public static void showMessageDialog(FragmentActivity activity, int messageId, boolean closeWhenDone) {
        FragmentManager fm = activity.getSupportFragmentManager();
        MessageDialogFragment dialog = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt(MessageDialogFragment.MESSAGE_ID_KEY, messageId);
        args.putBoolean(MessageDialogFragment.CLOSE_WHEN_DONE_KEY, closeWhenDone);
        dialog.setArguments(args);

        dialog.show(fm, MessageDialogFragment.class.getSimpleName());

    }

    public static void showAppStoreDialog(FragmentActivity activity, AppType appType, int messageId) {
        FragmentManager fm = activity.getSupportFragmentManager();
        AppStoreDialogFragment dialog = new AppStoreDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(AppStoreDialogFragment.APP_TYPE_KEY, appType);
        // The message resource is formatted with the app's label as its argument, so it should
        // hold a placeholder for it. The finished text is stored, not the resource id.
        args.putString(AppStoreDialogFragment.MESSAGE_KEY,
                activity.getString(messageId, activity.getString(appType.getLabelRes())));
        dialog.setArguments(args);

        dialog.show(fm, AppStoreDialogFragment.class.getSimpleName());
    }
}
