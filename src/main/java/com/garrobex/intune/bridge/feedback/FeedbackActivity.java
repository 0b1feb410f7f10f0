/*
 * Hosts the Feedback screen: sets its layout, installs the toolbar as the action bar with an Up
 * arrow, and finishes when Up is pressed.
 */
package com.garrobex.intune.bridge.feedback;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.R;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

/**
 * Activity to display the Feedback screen.
 */
public class FeedbackActivity extends MAMAppCompatActivity {
    private static final String TAG = FeedbackActivity.class.getSimpleName();

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: ");

        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the bar backed by the toolbar set just above, so the Up
        // arrow appears on that toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onOptionsItemSelected: " + item);
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            finish();
            // Returning true marks the Up press as consumed, so the superclass does not handle it
            // as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
