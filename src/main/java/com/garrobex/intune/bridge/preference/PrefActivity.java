/*
 * Hosts the settings screen. On creation it turns on the action bar's up arrow, removes the action
 * bar's shadow and swaps a SettingsFragment into the activity's content area. The home item
 * navigates up. One static listener, shared by every preference passed to bindSummary, keeps each
 * preference's summary showing its current value. bindSummary attaches that listener and runs it
 * once, so the summary is filled in before any change.
 */
package com.garrobex.intune.bridge.preference;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

/**
 * This shows the GUI for our preferences.
 */
public class PrefActivity extends DelegatePreferenceActivity {

    /**
     * Logging tag
     */
    private static final String LOG_TAG = PrefActivity.class.getSimpleName();

    /**
     * Listener for updating Summary text for preferences.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater =
        new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue gives -1 for a value that is not among the entry values,
                    // which clears the summary. With entries Low/High and values 1/2, a stored 2
                    // gives index 1 and the summary High.
                    int index = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                } else {
                    preference.setSummary(stringValue);
                }
                // Returning true lets the new value be stored.
                return true;
            }
        };

    /**
     * Register the updater for a preference.
     * @param preference preference to listen on.
     */
    static public void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);

        // The listener only fires on later changes, so it is called here with the stored string,
        // or with an empty string if the key is unset.
        summaryUpdater.onPreferenceChange(preference,
            PreferenceManager.getDefaultSharedPreferences(
                preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        // The parent sets up the compat delegate first, and getSupportActionBar needs that
        // delegate.
        super.onMAMCreate(savedInstanceState);
        BBDAppKineticsBridgeLog.detail(LOG_TAG + ": onMAMCreateView: ");

        // show 'Back' button
        ActionBar actionBar =  getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }

        // replace at the 'root' of the preferences and set the 'settings' fragment.
        SettingsFragment settingsFragment = new SettingsFragment();
        getFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, settingsFragment,
                SettingsFragment.class.getSimpleName())
            .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BBDAppKineticsBridgeLog.detail(LOG_TAG + ": onOptionsItemSelected: " + item);
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
