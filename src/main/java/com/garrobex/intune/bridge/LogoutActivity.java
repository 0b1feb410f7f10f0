/*
 * Shows the primary user passed in the launching intent, plus a logout button. Confirming the
 * dialog calls BridgeUtils.wipeAndExit, and cancel just closes it through DismissDialogListener.
 * Views are looked up through getCachedView, which calls findViewById only once per id.
 */
package com.garrobex.intune.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.intune.bridge.utils.BridgeUtils;

import java.util.HashMap;

public final class LogoutActivity extends AppCompatActivity {
    /**
     * Raw map from autoboxed view id to the View found for it, created on first lookup.
     */
    private HashMap viewCache;
    /**
     * Intent extra key for the user text. If the extra is absent, getStringExtra returns null and
     * the TextView shows nothing.
     */
    public static final String PRIMARY_USER_KEY = "primary_user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        setSupportActionBar((Toolbar)this.getCachedView(ViewIds.toolbar));
        ActionBar supportActionBar = this.getSupportActionBar();
        // getSupportActionBar returns null when no action bar is set, hence the check before
        // enabling the up arrow.
        if(supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView primaryUserView = (TextView)this.getCachedView(ViewIds.primaryUser);
        Intent intent = this.getIntent();
        primaryUserView.setText(intent.getStringExtra(PRIMARY_USER_KEY));

        Button logoutButton = (Button)this.getCachedView(ViewIds.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                (new AlertDialog.Builder(LogoutActivity.this)).setTitle(R.string.logout).setMessage(R.string.logout_message).setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        BridgeUtils.wipeAndExit(LogoutActivity.this);
                    }
                }).setNegativeButton(android.R.string.cancel, DismissDialogListener.INSTANCE).show();
            }
        });
    }

    /**
     * Returns the view for id and caches it. A null result is stored too, but get returns null for
     * it as well, so a missing view is searched again on every call.
     */
    public View getCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
