package com.microsoft.intune.mam.policy;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.intune.mam.StandInSettings;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.util.Properties;

/**
 * Stand-in for the Intune MAM SDK's enrolment manager, with the Intune service behind it. What
 * the service holds is input read from {@link StandInSettings}. Registering answers on the main
 * looper with an enrolment-result notification: ENROLLMENT_FAILED when the account is not the
 * configured one, AUTHORIZATION_NEEDED when the app gives no token (through the authentication
 * callback or updateToken), ENROLLMENT_SUCCEEDED otherwise. The registered account and its
 * result are kept in the shared preferences {@code intune_standin_mam}, as the SDK keeps them
 * across starts. {@link #checkIn()} notifies what changed in the settings while enrolled.
 */
public class MAMEnrollmentManager {
    /**
     * There are only three results here, while the SDK's Result also has others, such as
     * WRONG_USER and UNENROLLMENT_SUCCEEDED.
     */
    public enum Result {
        AUTHORIZATION_NEEDED,
        ENROLLMENT_SUCCEEDED,
        ENROLLMENT_FAILED
    }

    private static final String ACCOUNT = "account";
    private static final String AAD_ID = "aad_id";
    private static final String RESULT = "result";

    private MAMServiceAuthenticationCallback authenticationCallback;
    private String token;
    /** The settings as the service last told the app about them (enrolment or check-in). */
    private Properties checkedIn;

    public void registerAuthenticationCallback(MAMServiceAuthenticationCallback callback) {
        authenticationCallback = callback;
    }

    public void registerAccountForMAM(String upn, String aadId, String tenantId) {
        // This stub ignores tenantId, which the SDK uses for the account's tenant.
        StandInSettings.MAIN.post(() -> enroll(upn, aadId));
    }

    public void unregisterAccountForMAM(String upn) {
        if (upn != null && upn.equalsIgnoreCase(record().getString(ACCOUNT, null))) {
            // This stub clears the record and sends no notification, unlike the SDK, which reports
            // the unenrolment with a MAM_ENROLLMENT_RESULT notification.
            record().edit().clear().apply();
            checkedIn = null;
        }
    }

    public Result getRegisteredAccountStatus(String upn) {
        SharedPreferences record = record();
        return upn != null && upn.equalsIgnoreCase(record.getString(ACCOUNT, null))
                ? Result.valueOf(record.getString(RESULT, null)) : null;
    }

    /** Keeps the token; an account waiting for authorization is enrolled again with it. */
    public void updateToken(String upn, String aadId, String resourceId, String token) {
        this.token = token;
        String account = record().getString(ACCOUNT, null);
        if (token != null && getRegisteredAccountStatus(account) == Result.AUTHORIZATION_NEEDED) {
            StandInSettings.MAIN.post(() -> enroll(account, record().getString(AAD_ID, null)));
        }
    }

    String enrolledAccount() {
        String account = record().getString(ACCOUNT, null);
        return getRegisteredAccountStatus(account) == Result.ENROLLMENT_SUCCEEDED ? account : null;
    }

    /**
     * Stand-in check-in with the service (each activity resume). While an account is enrolled it
     * notifies, on the main looper, what changed in the settings since the enrolment or the last
     * check-in: the account gone or changed (MANAGEMENT_REMOVED), a wipe asked (WIPE_USER_DATA),
     * the app config (REFRESH_APP_CONFIG), the save-location policy (REFRESH_POLICY).
     */
    public void checkIn() {
        StandInSettings.MAIN.post(() -> {
            String account = enrolledAccount();
            if (account == null) {
                return;
            }
            Properties settings = StandInSettings.read();
            Properties before = checkedIn == null ? settings : checkedIn;
            checkedIn = settings;
            if (!account.equalsIgnoreCase(StandInSettings.account(settings))) {
                send(MAMNotificationType.MANAGEMENT_REMOVED);
            } else if (!isWipe(before) && isWipe(settings)) {
                send(MAMNotificationType.WIPE_USER_DATA);
            } else {
                if (!StandInSettings.section(before, "appconfig.").equals(StandInSettings.section(settings, "appconfig."))) {
                    send(MAMNotificationType.REFRESH_APP_CONFIG);
                }
                if (!StandInSettings.section(before, "save.").equals(StandInSettings.section(settings, "save."))) {
                    send(MAMNotificationType.REFRESH_POLICY);
                }
            }
        });
    }

    private void enroll(String upn, String aadId) {
        Properties settings = StandInSettings.read();
        String token = authenticationCallback == null ? null : authenticationCallback.acquireToken(upn, aadId, null);
        if (token == null || token.isEmpty()) {
            token = this.token;
        }
        Result result = !upn.equalsIgnoreCase(StandInSettings.account(settings)) ? Result.ENROLLMENT_FAILED
                : (token == null || token.isEmpty()) ? Result.AUTHORIZATION_NEEDED : Result.ENROLLMENT_SUCCEEDED;
        record().edit().putString(ACCOUNT, upn).putString(AAD_ID, aadId).putString(RESULT, result.name()).apply();
        checkedIn = settings;
        MAMComponents.get(MAMNotificationReceiverRegistry.class).deliver(new MAMEnrollmentNotification(result));
    }

    private static boolean isWipe(Properties settings) {
        return "true".equalsIgnoreCase(settings.getProperty("wipe", "").trim());
    }

    private static void send(MAMNotificationType type) {
        MAMComponents.get(MAMNotificationReceiverRegistry.class).deliver(new MAMNotification(type));
    }

    private static SharedPreferences record() {
        return StandInSettings.context().getSharedPreferences("intune_standin_mam", Context.MODE_PRIVATE);
    }
}
