/*
 * Lets the user write feedback and sends it as an e-mail through another app's send-email service.
 * On Send, the click handler first picks a provider address, then builds the e-mail parameters
 * from the message text plus app, library and device details, and passes both to
 * GDServiceClient.sendTo. The fragment's view must exist when buildParams runs, because it reads
 * the message field and the send-logs checkbox. A successful send optionally uploads logs and
 * closes the activity; a GDServiceException shows a dialog and leaves the form open.
 */
package com.garrobex.intune.bridge.feedback;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;
import blackberry.intune.appkineticsbridgelibrary.services.BBDServiceProvider;
import blackberry.intune.emmlibrary.IntuneEMM;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.utils.AppType;
import com.garrobex.intune.bridge.utils.BridgeUtils;
import com.garrobex.intune.bridge.utils.DialogLauncher;
import com.garrobex.intune.bridge.utils.GdServiceAction;
import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.icc.GDServiceException;
import com.microsoft.intune.mam.client.support.v4.app.MAMFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Fragment for sending feedback by secure e-mail.
 */
public class FeedbackFragment extends MAMFragment {
    private static final String TAG = FeedbackFragment.class.getSimpleName();

    /**
     * Set in onMAMCreateView and read by both buildParams and the click handler, so both depend on
     * the view having been created.
     */
    private CheckBox sendLogs;

    private Map<String, Object> buildParams() {
        Map<String, Object> params = new HashMap<>();

        List<String> to = new ArrayList<>();
        to.add("support@mail.example");
        params.put("to", to);

        // The timestamp pattern has no separators and uses Locale.US so the digits stay ASCII; two
        // sends within the same second get the same subject.
        String subject = "Example Enterprise BRIDGE Feedback " + new SimpleDateFormat
                ("yyyyMMddHHmmss", Locale.US)
                .format(Calendar.getInstance().getTime());
        params.put("subject", subject);
        params.put("classification", "NONE");

        EditText messageView = getView().findViewById(R.id.message);
        // The typed text comes first, then a blank line, then one "Key: value" line per detail; an
        // empty message still yields the two leading newlines.
        StringBuilder sb = new StringBuilder(messageView.getText().toString() + "\n\n");

        sb.append(String.format("App Name: %s\n", getString(R.string.app_long_name)));
        sb.append(String.format("App Version: %s.%s\n", "3.7.1",
                getString(R.string.build_number)));
        sb.append(String.format("App ID: %s\n", "com.garrobex.intune.bridge"));

        BBDAppKineticsBridgeLibrary appKineticsBridgeLibrary = BBDAppKineticsBridgeLibrary
                .getInstance();
        sb.append(String.format("AppKinetics: %s\n", appKineticsBridgeLibrary.getVersion()));

        IntuneEMM intuneEMM = IntuneEMM.getInstance();
        sb.append(String.format("EMM: %s\n", intuneEMM.getVersion()));

        String versionFormat = "%d.%d.%d";
        int majorSdkVersion = 9;
        int minorSdkVersion = 0;
        int revisionSdkVersion = 0;
        String intuneSdkVersion = String.format(Locale.US, versionFormat, majorSdkVersion,
                minorSdkVersion, revisionSdkVersion);
        sb.append(String.format("Intune SDK: %s\n", intuneSdkVersion));

        sb.append(String.format("ADAL: %s\n", "1.15.0"));

        sb.append(String.format("Device Manufacturer: %s\n", Build.MANUFACTURER));
        sb.append(String.format("Device Model: %s\n", Build.MODEL));
        sb.append(String.format("Device Product: %s\n", Build.PRODUCT));

        sb.append(String.format("OS Version: %s\n", Build.VERSION.RELEASE));
        sb.append(String.format("Build Type: %s\n", "release"));
        sb.append(String.format("Send Logs: %s\n", sendLogs.isChecked()));

        params.put("body", sb.toString());
        return params;
    }

    /**
     * Find the service identifier if available for send capability.
     *
     * @return Service identifier or null
     */
    private String findServiceAddress() {
        Vector<BBDServiceProvider> providers =
                BridgeUtils.getServiceProviders(GdServiceAction.SEND_EMAIL);
        BBDAppKineticsBridgeLog.detail(TAG + ": findServiceIdentifier: " + providers);
        // Zero providers returns null, which the caller passes to sendTo unchanged; a single
        // provider is used whatever its address is.
        if (providers.size() == 0) {
            return null;
        } else if (providers.size() == 1) {
            return providers.get(0).getAddress();
        } else {
            // With several providers, an address matching WORK wins at once, while one matching
            // WORK_ENT is remembered and the scan goes on. A later WORK therefore still replaces
            // it, and among several WORK_ENT matches the last is kept. Example: [WORK_ENT, other,
            // WORK] gives WORK; [other, WORK_ENT] gives WORK_ENT; [other, other2] falls back to
            // other.
            String serviceAddress = null;
            for (BBDServiceProvider provider : providers) {
                String address = provider.getAddress();
                // String.matches treats the package name as a regular expression that must match
                // the whole address, so the dots in it match any character.
                if (address.matches(AppType.WORK.getPackageName())) {
                    serviceAddress = address;
                    break;
                } else if (address.matches(AppType.WORK_ENT.getPackageName())) {
                    serviceAddress = address;
                }
            }

            if (serviceAddress != null) {
                return serviceAddress;
            } else {
                return providers.get(0).getAddress();
            }
        }
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreateView: ");
        View root = inflater.inflate(R.layout.fragment_feedback, container, false);
        sendLogs = root.findViewById(R.id.sendLogs);

        Button sendButton = root.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String serviceAddress = findServiceAddress();
                // Built at click time, so the subject timestamp, message text and checkbox state
                // reflect the moment of sending.
                Map<String, Object> params = buildParams();
                BBDAppKineticsBridgeLog.detail(TAG + String.format(": onClick: serviceIdentifier " +
                        "%s | params %s | sendLogs %s", serviceAddress, params, sendLogs));
                try {
                    GdServiceAction action = GdServiceAction.SEND_EMAIL;
                    GDServiceClient.sendTo(serviceAddress, action.getPackageName(),
                            action.getVersion(), action.getServiceName(), params, null,
                            GDICCForegroundOptions.PreferPeerInForeground);
                    // Logs are uploaded only after sendTo returns without throwing, so a failed
                    // send never uploads them.
                    if (sendLogs.isChecked()) {
                        BBDAppKineticsBridgeLog.uploadLogs();
                    }
                    // Finishing only on success keeps the typed message on screen when the send
                    // fails.
                    getActivity().finish();
                } catch (GDServiceException e) {
                    BBDAppKineticsBridgeLog.detail(TAG + ": onClick: " + e);
                    // Every GDServiceException is reported as the device having no secure e-mail
                    // app, whatever its actual cause.
                    DialogLauncher.showMessageDialog(getActivity(),
                            R.string.device_has_no_secure_email_app, false);
                }
            }
        });
        return root;
    }
}
