package com.garrobex.intune.bridge.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.design.widget.Snackbar;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.LogoutActivity;
import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.utils.BridgeUtils;
import com.garrobex.intune.bridge.utils.GdServiceAction;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

/**
 * Fragment for holding the settings for the bridge.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * The logging tag.
     */
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Launch the logout activity.
     * @param primaryUser Email address of user to logout.
     */
    private void launchLogout(String primaryUser) {
        Intent logoutIntent = new Intent(getActivity(), LogoutActivity.class);
        logoutIntent.putExtra("primary_user", primaryUser);
        startActivity(logoutIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key looked up below must exist in this resource, since findPreference returns null
        // for an unknown key.
        addPreferencesFromResource(R.xml.pref_main);

        // the primary user, handed to the logout activity.
        final String primaryUser = MAMComponents.get(MAMUserInfo.class).getPrimaryUser();

        Preference aboutPreference = findPreference("about");
        aboutPreference.setSummary(String.format("%s.%s", "3.7.1",
            getString(R.string.build_number)));

        // The summary follows the stored override. This key must match the one
        // PrefsHelper.getNocOverride reads.
        PrefActivity.bindSummary(findPreference("noc_override"));
        final PreferenceCategory generalPreference =
            (PreferenceCategory) getPreferenceManager().findPreference("general");


        final Preference logoutPref = findPreference("logout");
        final Preference intunePolicyPref = findPreference("intune_policy");
        Preference crashTestPref = findPreference("crash_test");
        Preference sendLogsPref = findPreference("send_logs");


        // The feedback entry is removed when no service provider offers SEND_EMAIL.
        if (BridgeUtils.getServiceProviders(GdServiceAction.SEND_EMAIL).isEmpty()) {
            PreferenceCategory category = (PreferenceCategory) findPreference("support");
            Preference sendFeedBackPref = findPreference("send_feedback");
            category.removePreference(sendFeedBackPref);
        }

        // the developer options preference is always removed from the support category.
        Preference developerOptionsPreference = findPreference("developer_options");
        // Removal happens only if the support category is present.
        PreferenceCategory supportPreference =
            (PreferenceCategory) findPreference("support");
        if (supportPreference != null) {
            supportPreference.removePreference(developerOptionsPreference);
        }


        // The user is read once here, and the logout handler keeps this value even if the primary
        // user changes later.
        if (primaryUser != null) {
            // set the logout callback which logs out the user when they click the preference.
            logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    BBDAppKineticsBridgeLog.detail(TAG + ": onPreferenceClick: " + preference);
                    launchLogout(primaryUser);
                    return true;
                }
            });

            // before showing the policy show the appropriate summary.
            intunePolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    BBDAppKineticsBridgeLog.detail(TAG + ": onPreferenceClick: " + preference);

                    // look up the primary user again on each click.
                    String primaryUser = MAMComponents.get(MAMUserInfo.class).getPrimaryUser();
                    // The summary is refreshed on each click, so it reflects the user at that
                    // moment rather than when the screen was built.
                    intunePolicyPref.setSummary(BridgeUtils.getSaveLocationSummary(primaryUser));
                    return true;
                }
            });
        } else if (generalPreference != null) {
                // no logout if no user.
            generalPreference.removePreference(logoutPref);
        }

        // Only the Activating and Done states allow sending logs. Any other state leaves the entry
        // disabled with a login hint.
        BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState state =
            BBDAppKineticsBridgeLibrary.getInstance().getLibraryActivationState();

        // if we are not in a activating or active state then we can't support this request.
        // and there for we also can't support logging.
        if (state == BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.Activating
          || state == BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.Done) {
            sendLogsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    BBDAppKineticsBridgeLog.detail(TAG + ": onPreferenceClick");
                    // upload the logs and confirm it with a message.
                    BBDAppKineticsBridgeLog.uploadLogs();
                    // The snackbar needs the fragment's view, which exists by the time a click can
                    // arrive.
                    Snackbar.make(getView(), R.string.logs_sent, Snackbar.LENGTH_LONG).show();
                    return true;
                }
            });
        } else  {
            // A disabled entry ignores clicks, so this branch sets no listener.
            sendLogsPref.setEnabled(false);
            sendLogsPref.setSummary(R.string.login_required);
        }


            // hook up the crash test preference.
        crashTestPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // This handler is registered whatever the activation state or user, and it
                    // never returns normally.
                    BBDAppKineticsBridgeLog.detail(TAG + ": onPreferenceClick: " + preference);
                    // crashes the application on purpose.
                    throw new RuntimeException("Here is a crash!");

                }
            });
    }
}
