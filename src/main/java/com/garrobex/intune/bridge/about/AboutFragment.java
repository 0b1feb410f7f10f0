/*
 * Fills the About screen with version strings. The app's own version is a fixed prefix joined with
 * the build_number string resource. The AppKinetics bridge and EMM versions come from those
 * libraries' singletons, and the Intune SDK and ADAL values are fixed strings. Every value is
 * computed once, when the view is created, and is never refreshed afterwards.
 */
package com.garrobex.intune.bridge.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;
import blackberry.intune.emmlibrary.IntuneEMM;

import com.garrobex.intune.bridge.R;
import com.microsoft.intune.mam.client.support.v4.app.MAMFragment;

import java.util.Locale;

/**
 * Fragment for the content of the About screen.
 */
public class AboutFragment extends MAMFragment {
    private static final String TAG = AboutFragment.class.getSimpleName();

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreateView: ");
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView bridgeVersionView = rootView.findViewById(R.id.bridge_version);
        // Joins a fixed prefix and the build_number resource with a dot; FeedbackFragment builds
        // the same string for its message body, so both places must change together.
        String bridgeVersion = String.format("%s.%s", "3.7.1",
                getString(R.string.build_number));
        bridgeVersionView.setText(bridgeVersion);

        TextView appKineticsVersionView = rootView.findViewById(R.id.app_kinetics_version);
        BBDAppKineticsBridgeLibrary appKineticsBridgeLibrary = BBDAppKineticsBridgeLibrary
                .getInstance();
        appKineticsVersionView.setText(appKineticsBridgeLibrary.getVersion());

        TextView intuneEmmVersionView = rootView.findViewById(R.id.intune_emm_version);
        IntuneEMM intuneEMM = IntuneEMM.getInstance();
        intuneEmmVersionView.setText(intuneEMM.getVersion());

        TextView intuneSdkVersionView = rootView.findViewById(R.id.intune_sdk_version);
        String versionFormat = "%d.%d.%d";
        int majorSdkVersion = 9;
        int minorSdkVersion = 0;
        int revisionSdkVersion = 0;
        // Locale.US keeps the digits ASCII whatever the device locale is, since %d would otherwise
        // render them in locales that use other numerals.
        String intuneSdkVersion = String.format(Locale.US, versionFormat, majorSdkVersion,
                minorSdkVersion, revisionSdkVersion);
        intuneSdkVersionView.setText(intuneSdkVersion);

        TextView adalVersionView = rootView.findViewById(R.id.adal_version);
        adalVersionView.setText("1.15.0");

        return rootView;
    }
}
