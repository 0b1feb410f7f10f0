/*
 * Hosts the About screen: inflates the activity layout, installs its toolbar as the action bar,
 * and closes itself when the toolbar's Up arrow is pressed.
 */
package com.garrobex.intune.bridge.about;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.R;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

/**
 * Activity for the About screen.
 */
public class AboutActivity extends MAMAppCompatActivity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: ");

        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar below returns the toolbar-backed bar installed here, which is what
        // carries the Up arrow.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onOptionsItemSelected: " + item);
        // Up only finishes this activity, returning to whatever screen started it, instead of
        // navigating to a declared parent; all other items fall through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
