/*
 * Hosts the bridge's fragments in R.id.frame_layout and reacts to files arriving through
 * FileTransferProvider. It registers as a FileReadyListener in onMAMCreate and unregisters in
 * onMAMDestroy. onFileReady and onMAMResume both check whether the shared transfer state is
 * READY_TO_SEND. If it is, they reset the state to READY_TO_RECEIVE, take the received file and
 * show AppSelectionFragment for it. onFileReady does nothing once state is saved, so a file that
 * arrives while the activity is in the background is picked up by onMAMResume on return. Activity
 * results are forwarded to every attached fragment.
 */
package com.garrobex.intune.bridge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.app_selection.AppSelectionFragment;
import com.garrobex.intune.bridge.file_transfer.FileReadyListener;
import com.garrobex.intune.bridge.file_transfer.FileTransferProvider;
import com.garrobex.intune.bridge.file_transfer.FileTransferProvider.TransferState;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.io.File;
import java.util.Locale;

public class MainActivity extends MAMAppCompatActivity implements FileReadyListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Adds the selection screen over whatever is in frame_layout, tagged by its class simple name
     * and not added to the back stack.
     */
    private void showAppSelectionFragment(File targetFile) {
        AppSelectionFragment fragment = AppSelectionFragment.newInstance(targetFile);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_layout, fragment, fragment.getClass().getSimpleName());
        transaction.commit();
    }

    private void sendLocalFileToMsOffice() {
        // The state is reset first, so a later check finds READY_TO_RECEIVE and does nothing. For
        // example, if onFileReady handles READY_TO_SEND, the next onMAMResume sees
        // READY_TO_RECEIVE and skips.
        FileTransferProvider.getInstance().setState(TransferState.READY_TO_RECEIVE);
        File localFile = FileTransferProvider.getInstance().getReceivedFile();
        if (localFile == null) {
            BBDAppKineticsBridgeLog.detail(TAG + ": sendLocalFileToMsOffice: localFile missing");
        } else {
            // Clearing the stored file means it is handed to one selection screen only.
            FileTransferProvider.getInstance().setReceivedFile(null);
            this.showAppSelectionFragment(localFile);
        }
    }

    @Override
    public void onFileReady() {
        BBDAppKineticsBridgeLog.detail(TAG + ": onReceiveMessage");
        // Committing a fragment transaction after state is saved throws IllegalStateException.
        // Here the event is dropped, and onMAMResume handles the still-pending READY_TO_SEND
        // state.
        if(!this.getSupportFragmentManager().isStateSaved()) {
            TransferState state = FileTransferProvider.getInstance().getState();
            BBDAppKineticsBridgeLog.detail(TAG + ": onReceiveMessage: " + state);
            if (state == TransferState.READY_TO_SEND) {
                this.sendLocalFileToMsOffice();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // On the license screen, back closes the whole activity instead of popping fragments.
        if(this.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof EulaFragment) {
            BBDAppKineticsBridgeLog.detail(TAG + ": onBackPressed: ");
            this.finish();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);

        BBDAppKineticsBridgeLog.detail(TAG + String.format(Locale.US,
                ": onMAMActivityResult: requestCode %d | resultCode %d | %s", requestCode, resultCode, data));

        // Every fragment receives every result, so each fragment must filter by requestCode
        // itself.
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        // Only on first creation. After recreation the fragment manager restores existing
        // fragments, and adding again would stack a duplicate MainFragment.
        if(savedInstanceState == null) {
            MainFragment fragment = new MainFragment();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame_layout, fragment, MainFragment.class.getSimpleName());
            transaction.commit();
        }

        // Registered on each creation; the removal in onMAMDestroy keeps the singleton from
        // holding destroyed activities.
        FileTransferProvider.getInstance().addListener(this);
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMDestroy: ");
        FileTransferProvider.getInstance().removeListener(this);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        TransferState state = FileTransferProvider.getInstance().getState();
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMResume: " + state);
        if (state == TransferState.READY_TO_SEND) {
            this.sendLocalFileToMsOffice();
        }

    }

    /**
     * Picture-in-picture requests are refused.
     */
    @Override
    public boolean onPictureInPictureRequestedReal() {
        return false;
    }

    @Override
    public void onUserLeaveHintReal() {
    }

    @Override
    public boolean onMAMPictureInPictureRequested() {
        return false;
    }

    /**
     * The user-leave hint is ignored.
     */
    @Override
    public void onMAMUserLeaveHint() {
        return;
    }
}
