/*
 * Hosts the useful-apps list and handles a picked row. An installed app is launched through its
 * package's launch intent; otherwise a store page for the package is opened. Selections arrive
 * through UsefulAppsFragment.Listener. An Up button in the toolbar closes the screen.
 */
package com.garrobex.intune.bridge.useful_apps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.R;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

public class UsefulAppsActivity extends MAMAppCompatActivity implements UsefulAppsFragment.Listener {
    private static final String TAG = UsefulAppsActivity.class.getSimpleName();

    @Override
    public void onUsefulAppSelected(final UsefulAppItem item) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onListFragmentInteraction: " + item);
        final String packageName = item.app.getPackageName();

        // A null result means the package marked installed gave no launch intent, and the tap then
        // does nothing.
        final Intent startIntent = getIntentToStart(item, packageName);
        if (startIntent != null)  {
            startActivity(startIntent);
        }
    }

    @SuppressWarnings("QuestionableName")
    private Intent getIntentToStart(final UsefulAppItem item, final String packageName) {
        final Intent startIntent;
        if (item.installed) {
            startIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (startIntent == null) {
                return null;
            }
        }
        else {
            // we don't have the useful app installed - point to the google play store to install it.
            startIntent = new Intent(Intent.ACTION_VIEW);
            // The market scheme with id set to the package name asks the system to show a store
            // listing for that package.
            startIntent.setData(Uri.parse("market://details?id=" + packageName));
        }
        return startIntent;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: " + savedInstanceState);
        setContentView(R.layout.activity_useful_apps);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar has just been set as the support action bar, which is what makes this lookup
        // return it for the Up button setup.
        ActionBar actionBar = getSupportActionBar();
        /* noinspection ConstantConditions */
        actionBar.setDisplayHomeAsUpEnabled(true);  // Show the Up button in the action bar.
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onOptionsItemSelected: " + item);
        final int id = item.getItemId();
        // Returning true consumes the Up press after finishing; any other id falls through to the
        // default handling.
        if (id == android.R.id.home) {
            // This id represents the Home or Up button.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
